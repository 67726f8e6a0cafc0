// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.monitor;

public class MultiThreadedMonitorSupport extends MonitorSupport {

    public boolean isLockedByCurrentThread(Object obj) {
        return false;
    }

    public boolean isLockedByAnyThread(Object obj) {
        return false;
    }

    protected void notifyImpl(Object obj, boolean notifyAll) {
    }
    public static boolean tryThinLock(Object arg0, int arg1, boolean arg2) { return false; }
    public static Object tryThinUnlock(Object arg0, int arg1, Object arg2) { return null; }
    public static int releaseInflated(Object arg0) { return 0; }
}
