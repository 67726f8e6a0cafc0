/*
 * Names the WasmGC feature class so that automatic feature registration can find it by name.
 */
package com.oracle.svm.enterprise.hosted.webimage.wasmgc;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Service registration for {@link EnterpriseWebImageWasmGCFeature}.
 */
@Platforms({Platform.HOSTED_ONLY.class})
public final class EnterpriseWebImageWasmGCFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        // This is a plain string, not a class literal, so moving or renaming the feature class
        // must be mirrored here.
        return
                        "com.oracle.svm.enterprise.hosted.webimage.wasmgc.EnterpriseWebImageWasmGCFeature";
    }
}
