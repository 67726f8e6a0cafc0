/*
 * Registers class d as an automatically registered feature by returning its fully qualified name;
 * the registration exists only at image build time.
 */
package com.oracle.svm.enterprise.sbom;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms({Platform.HOSTED_ONLY.class})
public final class SbomFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
  public SbomFeatureRegistration() {
  }

  @Override
  public String getClassName() {
    return "com.oracle.svm.enterprise.sbom.d";
  }
}
