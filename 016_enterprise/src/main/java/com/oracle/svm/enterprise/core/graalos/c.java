/*
 * Feature that decides, right after registration, which JDK library directory provider the build
 * uses. With GraalOS off it defers entirely to the host JDK behaviour; with GraalOS on it installs
 * the musl provider instead.
 */
package com.oracle.svm.enterprise.core.graalos;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.hosted.jdk.HostJDKLibDirectoryProviderFeature;
import com.oracle.svm.hosted.jdk.JDKLibDirectoryProvider;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class c extends HostJDKLibDirectoryProviderFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // The early return keeps the two paths exclusive, so the superclass registration and the
        // musl provider are never both applied.
        if (!(new GraalOSEnabledSupplier().getAsBoolean())) {
            super.afterRegistration(access);
            return;
        }

        MuslLibDirectoryProvider muslLibDirectoryProvider = new MuslLibDirectoryProvider();
        ImageSingletons.add(JDKLibDirectoryProvider.class, muslLibDirectoryProvider);
    }
}
