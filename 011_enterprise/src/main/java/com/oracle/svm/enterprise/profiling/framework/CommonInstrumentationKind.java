package com.oracle.svm.enterprise.profiling.framework;

/**
 * List of common profiles which can be reused.
 */
public enum CommonInstrumentationKind {
    /**
     * A simple method entry instrumentation. This can be used for method invocation counting
     * which can be used as an edge frequency.
     */
    MethodEntry,
    /**
     * Edge frequencies for if- and switch-statements. A corresponding node is expected to be
     * within a {@link com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest}.
     *
     * @see com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest
     */
    Conditional,

    /**
     * Receiver type in virtual calls. A corresponding node is expected to be within a
     * {@link com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest}.
     *
     * @see com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest
     */
    VirtualCall,

    /**
     * Receiver type in virtual calls, recorded together with the calling method.
     */
    MethodTrackingVirtualCall,

    /**
     * Instrumentation of monitor enters.
     */
    MonitorEnter,
}
