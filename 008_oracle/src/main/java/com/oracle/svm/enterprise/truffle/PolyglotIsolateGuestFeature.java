/*
 * Registers three image singletons when the feature is registered: the native API prefix taken
 * from the APIFunctionPrefix option, PolyglotIsolateBridgeSupport as the NativeBridgeSupport
 * implementation, and a PolyglotIsolateGuestFeatureEnabled marker whose presence other code can
 * check.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.truffle.polyglot.enterprise.PolyglotIsolateBridgeSupport;
import com.oracle.truffle.polyglot.enterprise.PolyglotIsolateGuestFeatureEnabled;

import org.graalvm.jniutils.NativeBridgeSupport;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

public final class PolyglotIsolateGuestFeature implements Feature {

    @Override
    public String getDescription() {
        return "Enables Truffle isolate support for guest languages";
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // The option value is cast to String, so the prefix is fixed when the image is built.
        ImageSingletons.add(NativeApiPrefix.class, new NativeApiPrefix((String) SubstrateOptions.APIFunctionPrefix.getValue()));
        ImageSingletons.add(NativeBridgeSupport.class, new PolyglotIsolateBridgeSupport());
        ImageSingletons.add(PolyglotIsolateGuestFeatureEnabled.class, new PolyglotIsolateGuestFeatureEnabled());
    }
}
