/*
 * Plugs the linear-memory WebAssembly backend into the enterprise compiler infrastructure when
 * building for the WasmLM platform. At registration time it publishes three image singletons: a
 * backend factory that produces WebImageWasmLMBackend, a suites creator whose high tier adds
 * enterprise optimizations, and the lowering provider factory shared with the JavaScript feature.
 * Code that later looks these singletons up gets the WasmLM variants.
 */
package com.oracle.svm.enterprise.hosted.webimage.wasm;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.enterprise.core.BackendFactory;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateLoweringProviderFactory;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateSuitesCreator;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageJSFeature;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageSuitesCreator;
import com.oracle.svm.enterprise.hosted.webimage.wasm.phases.EnterpriseWebImageWasmLMSuitesCreator;
import com.oracle.svm.hosted.webimage.wasm.codegen.WebImageWasmLMBackend;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.webimage.platform.WebImageWasmLMPlatform;

import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@Platforms(WebImageWasmLMPlatform.class)
public class EnterpriseWebImageWasmLMFeature implements InternalFeature {
    /**
     * Runs right after the feature is registered, so the singletons exist before any compilation
     * needs them; ImageSingletons.add rejects a second registration under the same key.
     */
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        ImageSingletons.add(BackendFactory.class, new WebImageEnterpriseSubstrateBackendFactory());
        // The enterprise wrapper gets the LM suites creator, so compilations use the WasmLM high
        // tier with the extra enterprise phases.
        ImageSingletons.add(EnterpriseSubstrateSuitesCreator.class, new EnterpriseWebImageSuitesCreator(new EnterpriseWebImageWasmLMSuitesCreator()));
        ImageSingletons.add(EnterpriseSubstrateLoweringProviderFactory.class, new EnterpriseWebImageJSFeature.WebImageEnterpriseSubstrateLoweringProviderFactory());

    }

    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
    private static final class WebImageEnterpriseSubstrateBackendFactory extends BackendFactory {

        @Override
        public SubstrateBackend createBackend(Providers newProviders) {
            return new WebImageWasmLMBackend(newProviders);
        }
    }
}
