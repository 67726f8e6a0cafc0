/**
 * Restricts every class in the phases package to the hosted, image-build platform.
 */
@Platforms(Platform.HOSTED_ONLY.class)
package com.oracle.svm.enterprise.hosted.pgo.phases;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
