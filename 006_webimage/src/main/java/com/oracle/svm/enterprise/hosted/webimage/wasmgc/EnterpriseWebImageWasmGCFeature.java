/*
 * Plugs the WebAssembly GC backend into the enterprise compiler infrastructure when building for
 * the WasmGC platform. During registration it publishes a backend factory that creates
 * WebImageWasmGCBackend, an enterprise suites creator, and the lowering provider factory shared
 * with the JavaScript feature. Unlike the WasmLM feature, it wraps the standard WasmGC suites
 * creator, so no enterprise-specific high tier is added.
 */
package com.oracle.svm.enterprise.hosted.webimage.wasmgc;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.enterprise.core.BackendFactory;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateLoweringProviderFactory;
import com.oracle.svm.enterprise.core.graal.code.EnterpriseSubstrateSuitesCreator;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageJSFeature;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageSuitesCreator;
import com.oracle.svm.hosted.webimage.wasmgc.codegen.WebImageWasmGCBackend;
import com.oracle.svm.hosted.webimage.wasmgc.phases.WebImageWasmGCSuitesCreator;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.webimage.platform.WebImageWasmGCPlatform;

import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@Platforms(WebImageWasmGCPlatform.class)
public class EnterpriseWebImageWasmGCFeature implements InternalFeature {
    /**
     * Runs right after registration so the singletons are in place before compilation;
     * ImageSingletons.add rejects a duplicate key.
     */
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        ImageSingletons.add(BackendFactory.class, new WebImageEnterpriseSubstrateBackendFactory());
        ImageSingletons.add(EnterpriseSubstrateSuitesCreator.class, new EnterpriseWebImageSuitesCreator(new WebImageWasmGCSuitesCreator()));
        ImageSingletons.add(EnterpriseSubstrateLoweringProviderFactory.class, new EnterpriseWebImageJSFeature.WebImageEnterpriseSubstrateLoweringProviderFactory());

    }

    /**
     * The singleton traits limit this factory to build-time access, with no layered-image
     * callbacks.
     */
    @SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
    private static final class WebImageEnterpriseSubstrateBackendFactory extends BackendFactory {

        @Override
        public SubstrateBackend createBackend(Providers newProviders) {
            // Each call builds a new backend from the given providers.
            return new WebImageWasmGCBackend(newProviders);
        }
    }
}
