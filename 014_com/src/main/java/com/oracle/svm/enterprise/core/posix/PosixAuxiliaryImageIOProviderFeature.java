/*
 * Makes the POSIX I/O provider the image singleton behind the auxiliary image I/O interface in
 * Linux and macOS builds.
 */
package com.oracle.svm.enterprise.core.posix;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageIOProvider;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Registers the POSIX implementation of {@link AuxiliaryImageIOProvider}.
 */
@AutomaticallyRegisteredFeature
@Platforms({Platform.LINUX.class, Platform.DARWIN.class})
class PosixAuxiliaryImageIOProviderFeature implements InternalFeature {
    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Registered in afterRegistration, the first callback after all features are registered,
        // so later build steps can look it up.
        ImageSingletons.add(AuxiliaryImageIOProvider.class, new PosixAuxiliaryImageIOProvider());
    }
}
