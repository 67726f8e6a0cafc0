/*
 * Supplies the name of feature class b to the automatic feature registration service; the
 * HOSTED_ONLY annotation limits this to image build time.
 */
package com.oracle.svm.enterprise.buildreport;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class BuildReportRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.buildreport.b";
    }
}
