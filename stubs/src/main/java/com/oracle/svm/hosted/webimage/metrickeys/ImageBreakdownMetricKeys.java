// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.metrickeys;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.MetricKey;

/** The metrics of a web image's size by part. */
public final class ImageBreakdownMetricKeys {
    public static final MetricKey TYPE_DECLARATIONS_SIZE = DebugContext.counter("type-declarations-size");

    private ImageBreakdownMetricKeys() {
    }
}
