// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.singletons;

/** The singletons of the layers of an image: in an image of one layer, the image's singletons. */
public class LayeredImageSingletonSupport {
    private static final LayeredImageSingletonSupport SINGLETON = new LayeredImageSingletonSupport();

    public static LayeredImageSingletonSupport singleton() {
        return SINGLETON;
    }

    /**
     * Both flags are ignored in this stub; the builder's checks them against the singleton's
     * access traits.
     */
    public <T> T lookup(Class<T> key, boolean accessRuntimeOnly, boolean accessMultiLayer) {
        return org.graalvm.nativeimage.ImageSingletons.lookup(key);
    }
}
