// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.monitor;

/** Why a lock was inflated into a monitor. */
public enum MonitorInflationCause {
    VM_INTERNAL,
    MONITOR_ENTER,
    WAIT,
    NOTIFY
}
