// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.jdk;

import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.core.feature.InternalFeature;

/** Registers the host JDK's lib folder as the one the image links with. */
public class HostJDKLibDirectoryProviderFeature implements InternalFeature {
    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(JDKLibDirectoryProvider.class, new HostJDKLibDirectoryProvider());
    }
}
