/*
 * Service registration naming FuzzingFeature by its fully qualified class name, so the automatic
 * feature registration mechanism can locate it in the hosted builder.
 */
package com.oracle.svm.enterprise.hosted.fuzzingcoverage;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class FuzzingFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
  public String getClassName() {
    // This must match FuzzingFeature's package and name exactly, or the feature is not discovered.
    return "com.oracle.svm.enterprise.hosted.fuzzingcoverage.FuzzingFeature";
  }
}
