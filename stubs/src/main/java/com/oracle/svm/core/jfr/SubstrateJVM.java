// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jfr;

import org.graalvm.nativeimage.ImageSingletons;

/** The flight recorder of the image; it runs only in a built image. */
public class SubstrateJVM {
    public static SubstrateJVM get() {
        return ImageSingletons.lookup(SubstrateJVM.class);
    }

    /**
     * This stub throws here and in the next five methods, where the image's flight recorder
     * configures and runs recordings.
     */
    public void setMethodSamplingInterval(long eventTypeId, long intervalMillis) {
        throw new UnsupportedOperationException("the flight recorder runs only in a built image");
    }

    public void setStackDepth(int depth) {
        throw new UnsupportedOperationException("the flight recorder runs only in a built image");
    }

    public boolean createJFR(boolean simulateFailure) {
        throw new UnsupportedOperationException("the flight recorder runs only in a built image");
    }

    public boolean destroyJFR() {
        throw new UnsupportedOperationException("the flight recorder runs only in a built image");
    }

    public void beginRecording() {
        throw new UnsupportedOperationException("the flight recorder runs only in a built image");
    }

    public void endRecording() {
        throw new UnsupportedOperationException("the flight recorder runs only in a built image");
    }

    public static Object getThreadId(Thread arg0) {
        return null;
    }

    public void setStackDepth(Integer arg0) {
    }
}
