/*
 * Configures the Wasm target, and only on WebImageWasmLMPlatform, by registering three image
 * singletons once registration is done. These are a backend factory, a suites creator wrapped as a
 * code backend, and a JavaScript lowering provider factory. Compilation code that looks up these
 * keys then gets the Wasm backend and the enterprise Wasm phase suites.
 */
package com.oracle.svm.enterprise.hosted.webimage.wasm;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.enterprise.core.BackendFactory;
import com.oracle.svm.enterprise.core.graal.code.CodeOptionsKey;
import com.oracle.svm.enterprise.core.graal.code.GraalSuitesCreatorKey;
import com.oracle.svm.enterprise.hosted.webimage.JSBackendFeature;
import com.oracle.svm.enterprise.hosted.webimage.SuitesCreatingCodeBackend;
import com.oracle.svm.enterprise.hosted.webimage.wasm.phases.WebImageWasmSuitesCreator;
import com.oracle.svm.hosted.webimage.wasm.codegen.WebImageWasmLMBackend;
import com.oracle.svm.webimage.platform.WebImageWasmLMPlatform;

import jdk.graal.compiler.phases.util.Providers;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Setup for enterprise Wasm target.
 */
@AutomaticallyRegisteredFeature
@Platforms(WebImageWasmLMPlatform.class)
public class a implements InternalFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Each call builds a new WebImageWasmLMBackend around the Providers it is given, so one
        // backend is made per request.
        ImageSingletons.add(BackendFactory.class, new BackendFactory() {
            @Override
            public SubstrateBackend createBackend(Providers newProviders) {
                return new WebImageWasmLMBackend(newProviders);
            }
        });

        // Wraps the enterprise suites creator, whose high tier adds read and conditional
        // elimination, under the suites-creator key.
        ImageSingletons.add(GraalSuitesCreatorKey.class, new SuitesCreatingCodeBackend(new WebImageWasmSuitesCreator()));
        // The lowering setup is the JavaScript backend's factory, registered under the code
        // options key.
        ImageSingletons.add(CodeOptionsKey.class, new JSBackendFeature.JSLoweringProviderFactory());
    }
}
