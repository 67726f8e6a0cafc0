// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.pltgot;

import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.pltgot.MethodAddressResolver;
import com.oracle.svm.hosted.image.AbstractImage;

public interface MethodAddressResolutionSupport {

    default boolean shouldCallViaPLTGOT(SharedMethod caller, SharedMethod callee) {
        return false;
    }

    default boolean shouldCallViaPLTGOT(SharedMethod callee) {
        return false;
    }

    default void augmentImage(AbstractImage abstractImage) {
    }

    default MethodAddressResolver createMethodAddressResolver() {
        return null;
    }
}
