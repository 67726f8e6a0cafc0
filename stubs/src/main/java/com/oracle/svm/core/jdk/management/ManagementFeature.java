// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk.management;

import org.graalvm.nativeimage.hosted.Feature;

/** Installs the platform MXBeans of the image (ManagementSupport). The builder has it in every build. */
@com.oracle.svm.core.feature.AutomaticallyRegisteredFeature
public class ManagementFeature implements Feature {
}
