// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.thread;

/** The feature that lays out the thread-local values of the image's threads. */
public class VMThreadFeature implements com.oracle.svm.core.feature.InternalFeature {

    /** The offset of the thread-local value in a thread's block of thread-locals. */
    public int offsetOf(Object threadLocal) {
        throw new UnsupportedOperationException("thread-locals are laid out only by the builder");
    }
}
