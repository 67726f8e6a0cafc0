package com.oracle.svm.enterprise.hosted.profilingframework.nodes;

/**
 * Marker interface for all instrumentation nodes.
 */
public interface InstrumentationNode {
}
