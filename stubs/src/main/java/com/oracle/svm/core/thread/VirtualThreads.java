// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

import org.graalvm.nativeimage.ImageSingletons;

/** The image's support for virtual threads, installed by the build when it has them. */
public class VirtualThreads {
    public static boolean isSupported() {
        return ImageSingletons.contains(VirtualThreads.class);
    }
}
