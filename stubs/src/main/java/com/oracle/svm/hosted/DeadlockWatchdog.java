// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

/** Watches the build for long phases without activity; the start has no such phases to watch. */
public class DeadlockWatchdog {
    private static final DeadlockWatchdog SINGLETON = new DeadlockWatchdog();

    /** The builder's one watchdog, told of progress by long-running work. */
    public static DeadlockWatchdog singleton() {
        return SINGLETON;
    }

    /**
     * Does nothing here; the builder's watchdog counts this as progress.
     */
    public void recordActivity() {
    }
}
