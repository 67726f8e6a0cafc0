// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

/** Threading of the image: among other things, the callbacks a thread runs at regular intervals. */
public class ThreadingSupportImpl {

    /** Pauses the current thread's recurring callback, for the reason given. */
    public static void pauseRecurringCallback(String reason) {
        throw new UnsupportedOperationException("recurring callbacks run only in a built image");
    }

    public static void resumeRecurringCallback() {
        throw new UnsupportedOperationException("recurring callbacks run only in a built image");
    }

    /** Whether the current thread's recurring callback is paused. */
    public static boolean isRecurringCallbackPaused() {
        throw new UnsupportedOperationException("recurring callbacks run only in a built image");
    }
}
