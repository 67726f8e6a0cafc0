// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.truffle;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

/** The web back ends' Truffle support; it registers itself when a build includes Truffle. */
public class WebImageTruffleFeature implements Feature {

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(WebImageTruffleFeature.class, this);
    }

    public static boolean isEnabled() {
        return ImageSingletons.contains(WebImageTruffleFeature.class);
    }
}
