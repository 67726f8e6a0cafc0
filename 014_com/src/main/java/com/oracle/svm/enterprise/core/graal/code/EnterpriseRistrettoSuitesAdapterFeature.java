/*
 * Hosted-only feature that is active only when Ristretto is in use. Right after registration it
 * installs an EnterpriseRistrettoSuitesAdapter as the image singleton for RistrettoSuitesAdapter,
 * which supplies the plugin and suite adaptations above.
 */
package com.oracle.svm.enterprise.core.graal.code;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.interpreter.ristretto.RistrettoSuitesAdapter;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@Platforms(Platform.HOSTED_ONLY.class)
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
final class EnterpriseRistrettoSuitesAdapterFeature implements InternalFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return SubstrateOptions.useRistretto();
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Keyed by the interface, so lookups of RistrettoSuitesAdapter receive this
        // implementation.
        ImageSingletons.add(RistrettoSuitesAdapter.class, new EnterpriseRistrettoSuitesAdapter());
    }
}
