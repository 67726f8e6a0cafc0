/*
 * Installs three enterprise compiler hooks as image singletons when the Web Image JS platform is
 * active: a backend factory, a suites creator and a lowering provider factory. The backend factory
 * builds the enterprise JS backend from the providers it receives. The suites creator wraps the
 * JS-specific suites creator, and the lowering factory passes the Graal lowerer through unchanged.
 * Each nested factory is stateless and used only at build time.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.core.graal.meta.SubstrateLoweringProvider;
import com.oracle.svm.enterprise.core.BackendFactory;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateLoweringProviderFactory;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateSuitesCreator;
import com.oracle.svm.enterprise.hosted.webimage.codegen.EnterpriseWebImageJSBackend;
import com.oracle.svm.enterprise.hosted.webimage.codegen.phase.EnterpriseWebImageJSSuitesCreator;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.webimage.platform.WebImageJSPlatform;

import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;
import jdk.vm.ci.code.Architecture;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Enterprise version of the Web Image JS feature. Enterprise-specific components are added to
 * ImageSingletons.
 */
@AutomaticallyRegisteredFeature
@Platforms(WebImageJSPlatform.class)
public class EnterpriseWebImageJSFeature implements InternalFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        ImageSingletons.add(BackendFactory.class, new WebImageEnterpriseSubstrateBackendFactory());
        // Wrapping adapts the JS suites creator to the EnterpriseSubstrateSuitesCreator type that
        // enterprise code looks up under this key.
        ImageSingletons.add(EnterpriseSubstrateSuitesCreator.class, new EnterpriseWebImageSuitesCreator(new EnterpriseWebImageJSSuitesCreator()));
        ImageSingletons.add(EnterpriseSubstrateLoweringProviderFactory.class, new WebImageEnterpriseSubstrateLoweringProviderFactory());
    }

    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
    private static final class WebImageEnterpriseSubstrateBackendFactory extends BackendFactory {
        @Override
        public SubstrateBackend createBackend(Providers newProviders) {
            // Each call returns a new backend bound to the given providers.
            return new EnterpriseWebImageJSBackend(newProviders);
        }
    }

    /**
     * Factory for lowering providers.
     *
     * Currently no special lowering is needed, so just return the base Graal lowerer.
     */
    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
    public static final class WebImageEnterpriseSubstrateLoweringProviderFactory extends EnterpriseSubstrateLoweringProviderFactory {
        @Override
        public SubstrateLoweringProvider newLoweringProvider(DefaultJavaLoweringProvider basic, Architecture arch, boolean enabled, int referenceSize, boolean haveCompressedReferences,
                        int alignment) {
            // The cast requires the basic lowerer to also be a SubstrateLoweringProvider,
            // otherwise it throws ClassCastException. The architecture, enabled flag, reference
            // size, compression flag and alignment arguments are ignored.
            return (SubstrateLoweringProvider) basic;
        }
    }
}
