/**
 * Marks this package's classes as usable only during image building.
 */
@Platforms(Platform.HOSTED_ONLY.class)
package com.oracle.svm.enterprise.hosted.profiling.phases;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
