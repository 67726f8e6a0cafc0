/*
 * Hosted-only registration that hands the automatic-feature mechanism the fully qualified name of
 * class d in this package, a PosixSubstrateSigprofHandlerFeature subclass, as a string that must
 * match that class exactly.
 */
package com.oracle.svm.enterprise.core.posix;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class AsyncSamplerFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.posix.d";
    }
}
