/**
 * Marks the whole package as used only at image build time.
 */
@Platforms(Platform.HOSTED_ONLY.class)
package com.oracle.svm.enterprise.hosted.phases;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
