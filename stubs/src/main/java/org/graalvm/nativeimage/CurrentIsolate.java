// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

/** The isolate and thread the code runs in; the isolate exists only in a built image. */
public final class CurrentIsolate {
    private CurrentIsolate() {
    }

    /** Outside a built image each Java thread stands for a thread of the isolate, its id the word's value. */
    private static final ThreadLocal<IsolateThread> currentThread = ThreadLocal.withInitial(() -> {
        long id = Thread.currentThread().threadId();
        return new IsolateThread() {
            @Override
            public long rawValue() {
                return id;
            }
        };
    });

    public static IsolateThread getCurrentThread() {
        return currentThread.get();
    }

    public static Isolate getIsolate() {
        throw new UnsupportedOperationException("isolates exist only in a built image");
    }
}
