/*
 * Supplies the fully qualified name of the hosted G1 GC feature class as a string; the annotation
 * limits this registration to image building on the host.
 */
package com.oracle.svm.enterprise.gc.g1.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class G1HostedFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.gc.g1.hosted.G1GcFeature";
    }
}
