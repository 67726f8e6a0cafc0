package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.c.ProjectHeaderFile;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.hosted.Feature;

/**
 * Registers fallback header resolvers.
 */
@AutomaticallyRegisteredFeature
class r extends ProjectHeaderFile.RegisterFallbackResolverFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return access.findClassByName("com.oracle.svm.enterprise.test.runner.UnitTests") != null ||
                        access.findClassByName("com.oracle.svm.enterprise.debug.test.runner.DebugTests") != null ||
                        access.findClassByName("com.oracle.svm.systemjava.demo.SystemJavaDemo") != null;
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        ProjectHeaderFile.HeaderResolversRegistry
                        .registerAdditionalResolver(new ProjectHeaderFile.FallbackHeaderResolver("../../graal/substratevm/src"));
        ProjectHeaderFile.HeaderResolversRegistry
                        .registerAdditionalResolver(new ProjectHeaderFile.FallbackHeaderResolver("../substratevm-enterprise/src"));
    }
}
