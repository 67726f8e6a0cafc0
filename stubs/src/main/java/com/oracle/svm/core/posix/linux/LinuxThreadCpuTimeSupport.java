// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.linux;

import org.graalvm.nativeimage.IsolateThread;

public class LinuxThreadCpuTimeSupport implements com.oracle.svm.core.thread.ThreadCpuTimeSupport {

    /**
     * Always 0 in this stub; the real class reads the thread's CPU clock.
     */
    public long getCurrentThreadCpuTime(boolean includeSystemTime) {
        return 0L;
    }

    public long getThreadCpuTime(IsolateThread isolateThread, boolean includeSystemTime) {
        return 0L;
    }
}
