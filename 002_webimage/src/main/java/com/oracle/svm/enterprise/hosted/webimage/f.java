/*
 * Feature for the Web Image JS platform that registers three singletons after registration. They
 * are a backend factory producing EnterpriseJSBackend, a suites creator key wrapping
 * EnterpriseSuitesCreator, and a code options key whose lowering provider is the default Java
 * lowering provider itself.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.enterprise.core.BackendFactory;
import com.oracle.svm.enterprise.core.graal.code.CodeOptionsKey;
import com.oracle.svm.enterprise.core.graal.code.GraalSuitesCreatorKey;
import com.oracle.svm.enterprise.hosted.webimage.codegen.EnterpriseJSBackend;
import com.oracle.svm.enterprise.hosted.webimage.codegen.phase.EnterpriseSuitesCreator;
import com.oracle.svm.webimage.platform.WebImageJSPlatform;

import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import jdk.vm.ci.code.Architecture;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Configures the codegen phases with enterprise-specific variants.
 */
@AutomaticallyRegisteredFeature
@Platforms(WebImageJSPlatform.class)
public class f implements InternalFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Each createBackend call builds a new EnterpriseJSBackend over the providers it receives.
        ImageSingletons.add(BackendFactory.class, new BackendFactory() {
            @Override
            public SubstrateBackend createBackend(Providers newProviders) {
                return new EnterpriseJSBackend(newProviders);
            }
        });
        // Suites for this platform come from EnterpriseSuitesCreator, through the adapter that
        // ignores loop duplication policies.
        ImageSingletons.add(GraalSuitesCreatorKey.class, new SuitesCreatingCodeBackend(new EnterpriseSuitesCreator()));

        // Registered under CodeOptionsKey, whose lowerProvider is the hook overridden below.
        ImageSingletons.add(CodeOptionsKey.class, new JSLoweringProviderFactory());
    }

    /**
     * Creates a lowering provider that is just the default provider cast to
     * {@link SubstrateLoweringProvider}.
     */
    public static class JSLoweringProviderFactory extends CodeOptionsKey {
        @Override
        public SubstrateLoweringProvider lowerProvider(DefaultJavaLoweringProvider basic, Architecture arch, boolean enabled, int referenceSize, boolean haveCompressedReferences,
                        int alignment) {
            // Nothing is wrapped: the default provider is returned as is and all other arguments
            // are ignored. The cast throws ClassCastException if the provider is not a
            // SubstrateLoweringProvider.
            return (SubstrateLoweringProvider) basic;
        }
    }
}
