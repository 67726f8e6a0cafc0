/**
 * Marks this package's code as hosted-only, present at image build time only.
 */
@Platforms(Platform.HOSTED_ONLY.class)
package com.oracle.svm.enterprise.hosted.heap;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
