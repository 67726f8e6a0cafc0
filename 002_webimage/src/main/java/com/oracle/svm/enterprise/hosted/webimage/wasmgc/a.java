/*
 * Configures the WasmGC target, and only on WebImageWasmGCPlatform, by registering three image
 * singletons once registration is done. These are a backend factory, the WasmGC suites creator
 * wrapped as a code backend, and a JavaScript lowering provider factory. Unlike the Wasm setup, it
 * uses the inherited WasmGC suites creator without an enterprise high tier.
 */
package com.oracle.svm.enterprise.hosted.webimage.wasmgc;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.enterprise.core.BackendFactory;
import com.oracle.svm.enterprise.core.graal.code.CodeOptionsKey;
import com.oracle.svm.enterprise.core.graal.code.GraalSuitesCreatorKey;
import com.oracle.svm.enterprise.hosted.webimage.JSBackendFeature;
import com.oracle.svm.enterprise.hosted.webimage.SuitesCreatingCodeBackend;
import com.oracle.svm.hosted.webimage.wasmgc.codegen.WebImageWasmGCBackend;
import com.oracle.svm.hosted.webimage.wasmgc.phases.WebImageWasmGCSuitesCreator;
import com.oracle.svm.webimage.platform.WebImageWasmGCPlatform;

import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Setup for enterprise WasmGC target.
 */
@AutomaticallyRegisteredFeature
@Platforms(WebImageWasmGCPlatform.class)
public class a implements InternalFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Each call builds a new WebImageWasmGCBackend around the Providers it is given, so one
        // backend is made per request.
        ImageSingletons.add(BackendFactory.class, new BackendFactory() {
            @Override
            public SubstrateBackend createBackend(Providers newProviders) {
                return new WebImageWasmGCBackend(newProviders);
            }
        });

        // Wraps the WasmGC suites creator under the suites-creator key, so compilations use its
        // phase suites.
        ImageSingletons.add(GraalSuitesCreatorKey.class, new SuitesCreatingCodeBackend(new WebImageWasmGCSuitesCreator()));
        // The lowering setup is the JavaScript backend's factory, the same one the Wasm feature
        // registers.
        ImageSingletons.add(CodeOptionsKey.class, new JSBackendFeature.JSLoweringProviderFactory());
    }
}
