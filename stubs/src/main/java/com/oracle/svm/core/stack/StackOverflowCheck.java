// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.stack;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.UnsignedWord;

/** Checks that the stack of the current thread does not grow past its limit. */
public class StackOverflowCheck {

    public static StackOverflowCheck singleton() {
        return ImageSingletons.lookup(StackOverflowCheck.class);
    }

    /** The lowest address the stack of the current thread may reach. */
    public UnsignedWord getStackOverflowBoundary() {
        throw new UnsupportedOperationException("thread stacks are checked only in a built image");
    }

    public void throwStackOverflowError() {
        throw new StackOverflowError();
    }

    /**
     * Does nothing in this stub; in a built image it lets the stack use its yellow zone.
     */
    public void makeYellowZoneAvailable() {
    }

    public void protectYellowZone() {
    }
}
