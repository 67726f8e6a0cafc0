/*
 * This feature is enabled only when one of three test or demo classes can be found in the build.
 * After registration it adds two fallback header resolvers that point at relative source
 * directories.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.c.ProjectHeaderFile;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
class RegisterSVMEnterpriseTestingResolverFeature implements InternalFeature {
    /**
     * Any one of the three classes is enough, because findClassByName returns null for each class
     * that is absent.
     */
    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        // for unit testing only, not enabled by default
        return access.findClassByName("com.oracle.svm.enterprise.test.runner.SVMTestHarness") != null ||
                        access.findClassByName("com.oracle.svm.enterprise.debug.test.runner.DebugTests") != null ||
                        access.findClassByName("com.oracle.svm.systemjava.demo.SystemJavaDemo") != null;
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Two resolvers are added, one for each source tree, and each path is passed as a relative
        // string.
        ProjectHeaderFile.HeaderResolversRegistry.registerAdditionalResolver(new ProjectHeaderFile.FallbackHeaderResolver("../../graal/substratevm/src"));
        ProjectHeaderFile.HeaderResolversRegistry.registerAdditionalResolver(new ProjectHeaderFile.FallbackHeaderResolver("../substratevm-enterprise/src"));
    }
}
