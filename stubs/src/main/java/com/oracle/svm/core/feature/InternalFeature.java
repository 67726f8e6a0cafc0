// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.feature;

import org.graalvm.nativeimage.hosted.Feature;

/** A feature of the builder's own layers, with the hooks the public API does not offer. */
public interface InternalFeature extends Feature {

    interface AfterAbstractImageCreationAccess extends FeatureAccess {
    }

    /** A hidden feature is left out of the builder's list of features. */
    default boolean isHidden() {
        return false;
    }

    default void afterAbstractImageCreation(AfterAbstractImageCreationAccess access) {
    }
}
