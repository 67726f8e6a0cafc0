/*
 * Installs one EnterpriseGraalConfiguration during registration and completes it before
 * compilation. It passes that configuration the runtime configuration and the hosted universe,
 * which only exist by the time the beforeCompilation callback runs.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.GraalConfiguration;
import com.oracle.svm.hosted.FeatureImpl;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.nativeimage.impl.RuntimeClassInitializationSupport;

/**
 * A native-image feature that installs an enterprise instance of <code>Graal</code>
 * configuration and initializes the <code>com.oracle.dwarf</code> package at build time.
 */
@AutomaticallyRegisteredFeature
public class DwarfInitFeature implements InternalFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        EnterpriseGraalConfiguration newConfig = new EnterpriseGraalConfiguration();
        // setHostedInstanceIfEmpty keeps a hosted configuration that was installed earlier, while
        // the runtime instance is always replaced by this one.
        GraalConfiguration.setHostedInstanceIfEmpty(newConfig);
        GraalConfiguration.setRuntimeInstance(newConfig);

        ImageSingletons.lookup(RuntimeClassInitializationSupport.class)
                        .initializeAtBuildTime("com.oracle.dwarf",
                                        "Native Image classes are always initialized at build time");
    }

    @Override
    public void beforeCompilation(Feature.BeforeCompilationAccess access) {
        FeatureImpl.BeforeCompilationAccessImpl accessImpl = (FeatureImpl.BeforeCompilationAccessImpl) access;
        var config = GraalConfiguration.hostedInstance();
        // The hosted instance can be another configuration if one was installed first; only an
        // EnterpriseGraalConfiguration receives these values.
        if (config instanceof EnterpriseGraalConfiguration enterpriseGraalConfiguration) {
            // createHostedInliners passes these fields to SubstratePriorityInliningPhase, and they
            // stay null until this point.
            enterpriseGraalConfiguration.setRuntimeConfiguration(accessImpl.getRuntimeConfiguration());
            enterpriseGraalConfiguration.setHostedUniverse(accessImpl.getUniverse());
        }
    }
}
