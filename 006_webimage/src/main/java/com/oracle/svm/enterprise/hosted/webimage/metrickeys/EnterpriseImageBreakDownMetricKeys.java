/*
 * Declares a single debug counter metric key, named binary-heap-size, obtained from
 * DebugContext.counter.
 */
package com.oracle.svm.enterprise.hosted.webimage.metrickeys;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.MetricKey;

public class EnterpriseImageBreakDownMetricKeys {
    public static final MetricKey BINARY_HEAP_SIZE = DebugContext.counter("binary-heap-size");
}
