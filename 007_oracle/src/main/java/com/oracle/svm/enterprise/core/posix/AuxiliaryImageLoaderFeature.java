/*
 * Registers the POSIX auxiliary image loader as the AuxiliaryImageLoader image singleton for Linux
 * and Darwin builds. It also declares AuxiliaryImageFeature as required, so the two are always
 * registered together.
 */
package com.oracle.svm.enterprise.core.posix;

import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageFeature;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageLoader;

import java.util.Collections;
import java.util.List;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
@Platforms({Platform.LINUX.class, Platform.DARWIN.class})
class AuxiliaryImageLoaderFeature implements Feature {

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        return Collections.singletonList(AuxiliaryImageFeature.class);
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // The loader object is created while the image is being built and is stored in the image
        // as a singleton.
        ImageSingletons.add(AuxiliaryImageLoader.class, new PosixAuxiliaryImageLoader());
    }
}
