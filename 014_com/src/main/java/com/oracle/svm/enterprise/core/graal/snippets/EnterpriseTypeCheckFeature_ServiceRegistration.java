/*
 * Hosted-only service registration that gives the automatic feature mechanism the fully qualified
 * name of a feature class in the snippets package, as a string constant.
 */
package com.oracle.svm.enterprise.core.graal.snippets;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class EnterpriseTypeCheckFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.core.graal.snippets.c";
    }
}
