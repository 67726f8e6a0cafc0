// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.config;

import org.graalvm.nativeimage.ImageSingletons;

/** Where the builder places the fields of the type hubs. */
public class DynamicHubLayout {

    public static DynamicHubLayout singleton() {
        return ImageSingletons.lookup(DynamicHubLayout.class);
    }

    /** The offset of the type check slots in a hub of the closed type world. */
    public int getClosedTypeWorldTypeCheckSlotsOffset() {
        // Always throws, unlike the builder's.
        throw new UnsupportedOperationException("hubs are laid out only by the builder");
    }
}
