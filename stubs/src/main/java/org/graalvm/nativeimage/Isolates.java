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
        /** No protection: the isolate shares the memory of all others. */
        ProtectionDomain NO_DOMAIN = new ProtectionDomain() {
            @Override
            public String toString() {
                return "no protection domain";
            }
        };
        /** A protection domain of its own, made for the new isolate. */
        ProtectionDomain NEW_DOMAIN = new ProtectionDomain() {
            @Override
            public String toString() {
                return "new protection domain";
            }
        };
    }
}
