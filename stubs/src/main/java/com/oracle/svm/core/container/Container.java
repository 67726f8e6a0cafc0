// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.container;

import org.graalvm.nativeimage.ImageSingletons;

/** The container (cgroup) the image runs in, if any. */
public class Container {

    /** Whether the image has container support installed. */
    public static boolean isSupported() {
        return ImageSingletons.contains(Container.class);
    }

    public static Container singleton() {
        return ImageSingletons.lookup(Container.class);
    }

    /** Whether the running image is limited by a container. */
    public boolean isContainerized() {
        throw new UnsupportedOperationException("containers are detected only in a built image");
    }
}
