// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.platform;

import org.graalvm.nativeimage.Platform;

/** The web back ends as a platform an element is meant for. */
public class WebImagePlatform implements Platform {
}
