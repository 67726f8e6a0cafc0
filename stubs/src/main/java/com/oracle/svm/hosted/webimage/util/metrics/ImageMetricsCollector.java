// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.util.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;

import jdk.graal.compiler.debug.MetricKey;

/** The sizes of the parts of a web image, by metric, as the build report lists them. */
public final class ImageMetricsCollector {
    private static final Map<MetricKey, IntSupplier> ADDITIONAL_KEYS = new LinkedHashMap<>();
    private static final Map<MetricKey, Integer> CODE_SIZES = new LinkedHashMap<>();

    private ImageMetricsCollector() {
    }

    /** A size that is read when the metrics are collected. */
    public static synchronized void addAdditionalBreakdownKey(MetricKey key, IntSupplier size) {
        ADDITIONAL_KEYS.put(key, size);
    }

    /** Counts bytes of generated code towards the key. */
    public static synchronized void addCodeSize(MetricKey key, int size) {
        CODE_SIZES.merge(key, size, Integer::sum);
    }

}
