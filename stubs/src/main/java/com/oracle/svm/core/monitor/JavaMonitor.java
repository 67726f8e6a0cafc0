// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.monitor;

public class JavaMonitor {

    /**
     * Locks nothing here, unlike the real monitor.
     */
    public void monitorEnter(Object arg0) {
    }

    public void monitorExit() {
    }

    protected boolean tryLock() {
        return false;
    }
    private long state;

    /** The identity by which the monitor's state names its owner thread. */
    protected static long getThreadIdentity(Thread thread) {
        return thread.threadId();
    }

    public long getCurrentThreadIdentity() { return getThreadIdentity(Thread.currentThread()); }
    public synchronized long getState() { return state; }

    /** Sets the state to {@code update} if it is {@code expect}; whether it did. */
    public synchronized boolean compareAndSetState(long expect, long update) {
        if (state != expect) {
            return false;
        }
        state = update;
        return true;
    }
    public int acquisitions;
    public synchronized void setState(long arg0) { state = arg0; }
    public boolean hasReleaseSuccessor() { return false; }
    public void signalReleaseSuccessor() {}
    /** Takes the free monitor for the thread of that identity; whether it did. */
    public boolean tryAcquire(long arg0) { return compareAndSetState(0, arg0); }
    public Object latestJfrTid;
}
