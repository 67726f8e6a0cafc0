/*
 * Registers the profile inference feature with the automatic feature service at image build time,
 * by returning the fully qualified name of class a in this package.
 */
package com.oracle.svm.enterprise.hosted.ml.features.provider;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class ProfileInferenceFeatureRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
  public String getClassName() {
    return "com.oracle.svm.enterprise.hosted.ml.features.provider.a";
  }
}
