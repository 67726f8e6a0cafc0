// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.monitor;

public class JavaMonitor {

    public void monitorEnter(Object arg0) {
    }

    public void monitorExit() {
    }

    protected boolean tryLock() {
        return false;
    }
    public long getCurrentThreadIdentity() { return 0; }
    public long getState() { return 0; }
    public Object compareAndSetState(long arg0, long arg1) { return null; }
    public int acquisitions;
    public void setState(long arg0) {}
    public boolean hasReleaseSuccessor() { return false; }
    public void signalReleaseSuccessor() {}
    public Object tryAcquire(long arg0) { return null; }
    public Object latestJfrTid;
    public void dynamicAssert(boolean arg0, String arg1) {}
}
