/**
 * Restricts this package to the image builder, outside the built image.
 */
@Platforms(Platform.HOSTED_ONLY.class)
package com.oracle.svm.enterprise.hosted.pgo.loaders;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
