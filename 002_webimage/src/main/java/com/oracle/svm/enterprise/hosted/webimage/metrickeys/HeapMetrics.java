/*
 * Declares one shared debug counter, named "binary-heap-size", created through
 * DebugContext.counter for metric reporting.
 */
package com.oracle.svm.enterprise.hosted.webimage.metrickeys;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.MetricKey;

public class HeapMetrics {

    public static final MetricKey binaryHeapSizeMetric = DebugContext.counter("binary-heap-size");
}
