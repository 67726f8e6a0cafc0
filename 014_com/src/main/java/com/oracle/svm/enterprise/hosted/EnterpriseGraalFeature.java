/*
 * Installs one EnterpriseGraalConfiguration as the runtime compiler configuration and, if none is
 * set yet, as the hosted one. Before compilation it then completes that configuration with the
 * runtime configuration and hosted universe from the build.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.GraalConfiguration;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.RuntimeClassInitializationSupport;

@AutomaticallyRegisteredFeature
public class EnterpriseGraalFeature implements InternalFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {

        EnterpriseGraalConfiguration config = new EnterpriseGraalConfiguration();

        // If a hosted instance already exists it is kept, so the hosted and runtime configurations
        // can differ.
        GraalConfiguration.setHostedInstanceIfEmpty(config);
        GraalConfiguration.setRuntimeInstance(config);

        ImageSingletons.lookup(RuntimeClassInitializationSupport.class).initializeAtBuildTime("com.oracle.dwarf", "Native Image classes are always initialized at build time");
    }

    @Override
    public void beforeCompilation(Feature.BeforeCompilationAccess access) {
        FeatureImpl.BeforeCompilationAccessImpl accessImpl = (FeatureImpl.BeforeCompilationAccessImpl) access;

        GraalConfiguration hostedInstance = GraalConfiguration.hostedInstance();
        // The check matters because the hosted instance may be another configuration left in place
        // by afterRegistration; only an enterprise one receives the values.
        if (hostedInstance instanceof EnterpriseGraalConfiguration enterpriseGraalConfiguration) {
            enterpriseGraalConfiguration.setRuntimeConfiguration(accessImpl.getRuntimeConfiguration());
            enterpriseGraalConfiguration.setHostedUniverse(accessImpl.getUniverse());
        }
    }
}
