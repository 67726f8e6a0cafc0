/*
 * Hosted-only service entry that gives the fully qualified name of BuildReportFeature, so
 * automatic feature registration can load it. The string must change if that class moves or is
 * renamed.
 */
package com.oracle.svm.enterprise.hosted.buildreport;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
/** Service registration descriptor for {@code BuildReportFeature}. */
public final class BuildReportFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {

  @Override
  public String getClassName() {
    return "com.oracle.svm.enterprise.hosted.buildreport.BuildReportFeature";
  }
}
