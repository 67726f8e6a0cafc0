/*
 * Build-time options for thin locking: an on/off switch that is off by default, a recursion cap,
 * and a switch for the snippet fast path.
 */
package com.oracle.svm.enterprise.core.monitor;

import com.oracle.svm.core.option.HostedOptionKey;

public final class ThinLockOptions {

    public static final HostedOptionKey<Boolean> UseThinLocking = new HostedOptionKey<>(Boolean.FALSE);

    /**
     * ThinLock never creates a chain link deeper than this value.
     */
    public static final HostedOptionKey<Integer> MaxThinLockRecursion = new HostedOptionKey<>(20);

    public static final HostedOptionKey<Boolean> UseMonitorFastPath = new HostedOptionKey<>(true);

}
