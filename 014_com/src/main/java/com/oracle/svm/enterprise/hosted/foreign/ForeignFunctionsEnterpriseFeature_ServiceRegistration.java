/*
 * Service registration that names ForeignFunctionsEnterpriseFeature by its fully qualified name,
 * so the automatic feature registration mechanism can locate it in the hosted builder.
 */
package com.oracle.svm.enterprise.hosted.foreign;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ForeignFunctionsEnterpriseFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
  public String getClassName() {
    // This string must match the feature's package and class name exactly; renaming or moving the
    // class without updating it breaks discovery.
    return "com.oracle.svm.enterprise.hosted.foreign.ForeignFunctionsEnterpriseFeature";
  }
}
