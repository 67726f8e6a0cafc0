// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

/** The isolate and thread the code runs in; they exist only in a built image. */
public final class CurrentIsolate {
    private CurrentIsolate() {
    }

    public static IsolateThread getCurrentThread() {
        throw new UnsupportedOperationException("isolate threads exist only in a built image");
    }

    public static Isolate getIsolate() {
        throw new UnsupportedOperationException("isolates exist only in a built image");
    }
}
