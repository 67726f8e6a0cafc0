/*
 * Installs one EnterpriseGraalConfiguration as the runtime compiler configuration and, unless a
 * hosted one already exists, as the hosted one too. It also marks classes under com.oracle.dwarf
 * for build-time initialization. Just before compilation, it hands the configuration the runtime
 * configuration and hosted universe that its hosted inliners need.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.GraalConfiguration;
import com.oracle.svm.hosted.FeatureImpl;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.impl.RuntimeClassInitializationSupport;

@AutomaticallyRegisteredFeature
public class f implements InternalFeature {
    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        EnterpriseGraalConfiguration instance = new EnterpriseGraalConfiguration();
        // The same instance serves both roles when no hosted instance exists yet; the runtime
        // instance is set in every case.
        GraalConfiguration.setHostedInstanceIfEmpty(instance);
        GraalConfiguration.setRuntimeInstance(instance);
        RuntimeClassInitializationSupport classInitializationSupport = (RuntimeClassInitializationSupport) ImageSingletons.lookup(RuntimeClassInitializationSupport.class);
        classInitializationSupport.initializeAtBuildTime("com.oracle.dwarf", "Native Image classes are always initialized at build time");
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        FeatureImpl.BeforeCompilationAccessImpl accessImpl = (FeatureImpl.BeforeCompilationAccessImpl) access;
        // If another configuration was installed as the hosted instance first, the setters are
        // skipped and that configuration is left untouched.
        if (GraalConfiguration.hostedInstance() instanceof EnterpriseGraalConfiguration enterpriseConfig) {
            enterpriseConfig.setRuntimeConfiguration(accessImpl.getRuntimeConfiguration());
            enterpriseConfig.setHostedUniverse(accessImpl.getUniverse());
        }
    }
}
