// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk;

import org.graalvm.nativeimage.hosted.Feature;

/** The feature of the image's run-time support (startup and shutdown hooks). */
public class RuntimeFeature implements Feature {
}
