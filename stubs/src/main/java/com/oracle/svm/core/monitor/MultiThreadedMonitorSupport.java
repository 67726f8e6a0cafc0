// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.monitor;

public class MultiThreadedMonitorSupport extends MonitorSupport {

    /**
     * Always false here; the real support checks the object's monitor.
     */
    public boolean isLockedByCurrentThread(Object obj) {
        return false;
    }

    public boolean isLockedByAnyThread(Object obj) {
        return false;
    }

    protected void notifyImpl(Object obj, boolean notifyAll) {
    }

    /** The offset of the object's monitor field; 0 when its type has none. */
    protected static int getMonitorOffset(Object obj) {
        return com.oracle.svm.core.hub.DynamicHub.fromClass(obj.getClass()).getMonitorOffset();
    }

    /** The object whose monitor field stands for the object's lock: a class is locked through its hub companion. */
    protected static Object replaceObject(Object obj) {
        return obj instanceof Class<?> c ? com.oracle.svm.core.hub.DynamicHub.fromClass(c).getCompanion() : obj;
    }

    @Override
    public void monitorEnter(Object obj, MonitorInflationCause cause) {
        getOrCreateMonitor(obj, cause).monitorEnter(obj);
    }

    @Override
    public void monitorExit(Object obj, MonitorInflationCause cause) {
        getOrCreateMonitor(obj, cause).monitorExit();
    }

    @Override
    public void notify(Object obj, boolean notifyAll) {
        notifyImpl(obj, notifyAll);
    }

    /** The monitor of the object, made on first use. */
    protected JavaMonitor getOrCreateMonitor(Object obj, MonitorInflationCause cause) {
        Object replaced = replaceObject(obj);
        return getOrCreateMonitorFromObject(replaced, true, getMonitorOffset(replaced), cause);
    }

    /** The monitor in the object's monitor field, made and installed if asked; only the image has the field. */
    protected JavaMonitor getOrCreateMonitorFromObject(Object obj, boolean createIfNotExisting, int monitorOffset, MonitorInflationCause cause) {
        throw new UnsupportedOperationException("monitor fields exist only in a built image");
    }

    protected JavaMonitor newMonitorLock() {
        return new JavaMonitor();
    }
}
