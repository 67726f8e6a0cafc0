// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage;

public class Isolates {

    private static UnsupportedOperationException noIsolates() {
        return new UnsupportedOperationException("Isolates exist only in a built image.");
    }

    public static Isolate getIsolate(IsolateThread thread) {
        throw noIsolates();
    }

    public static IsolateThread attachCurrentThread(Isolate isolate) {
        throw noIsolates();
    }

    public static void detachThread(IsolateThread thread) {
        throw noIsolates();
    }

    public static void tearDownIsolate(IsolateThread thread) {
        throw noIsolates();
    }

    public static interface ProtectionDomain {
    }
}
