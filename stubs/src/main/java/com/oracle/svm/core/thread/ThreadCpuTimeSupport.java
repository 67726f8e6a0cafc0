// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

import org.graalvm.nativeimage.IsolateThread;

/** Reads the CPU time threads have used. */
public interface ThreadCpuTimeSupport {
    long getCurrentThreadCpuTime(boolean includeSystemTime);

    long getThreadCpuTime(IsolateThread isolateThread, boolean includeSystemTime);
}
