// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.monitor;

public class MonitorSupport {

    public static MonitorSupport singleton() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(MonitorSupport.class);
    }

    /** Locks the object for the current thread. */
    public void monitorEnter(Object obj, MonitorInflationCause cause) {
        throw new UnsupportedOperationException("objects are locked by the image's monitor support");
    }

    /** Unlocks the object. */
    public void monitorExit(Object obj, MonitorInflationCause cause) {
        throw new UnsupportedOperationException("objects are locked by the image's monitor support");
    }

    /** Wakes one or all threads that wait on the object. */
    public void notify(Object obj, boolean notifyAll) {
        throw new UnsupportedOperationException("objects are locked by the image's monitor support");
    }
}
