// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jfr.events;

import com.oracle.svm.core.monitor.MonitorInflationCause;

public class JavaMonitorInflateEvent {

    /**
     * Emits nothing here.
     */
    public static void emit(Object arg0, long arg1, MonitorInflationCause arg2) {
    }
}
