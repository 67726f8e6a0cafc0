/*
 * Names RegisterSVMEnterpriseTestingResolverFeature by its fully qualified string so that
 * hosted-only automatic feature registration can load it. The string must match that class's
 * package and name.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
/** Service registration descriptor for {@code RegisterSVMEnterpriseTestingResolverFeature}. */
public final class RegisterSVMEnterpriseTestingResolverFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

  @Override
  public String getClassName() {
    return "com.oracle.svm.enterprise.hosted.RegisterSVMEnterpriseTestingResolverFeature";
  }
}
