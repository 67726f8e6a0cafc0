/**
 * Restricts every class in this package to the hosted, image-build platform.
 */
@Platforms(Platform.HOSTED_ONLY.class)
package com.oracle.svm.enterprise.hosted.pgo.features;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
