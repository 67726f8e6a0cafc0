// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.util.metrics;

import java.util.function.IntSupplier;

import jdk.graal.compiler.debug.DebugCloseable;
import jdk.graal.compiler.debug.MetricKey;

/** Counts the code written between its creation and its closing towards a metric. */
public final class CodeSizeCollector implements DebugCloseable {
    private final MetricKey key;
    private final IntSupplier codeSize;
    private final int start;

    public CodeSizeCollector(MetricKey key, IntSupplier codeSize) {
        this.key = key;
        this.codeSize = codeSize;
        this.start = codeSize.getAsInt();
    }

    @Override
    public void close() {
        ImageMetricsCollector.addCodeSize(key, codeSize.getAsInt() - start);
    }
}
