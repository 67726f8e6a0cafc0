/*
 * Service entry that gives the builder the Web Image JS feature class as a string; module-info
 * lists it as an AutomaticallyRegisteredFeatureServiceRegistration provider.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

// Checkstyle: start
@Platforms(Platform.HOSTED_ONLY.class)
@SuppressWarnings({"unused"}) public
// Checkstyle: stop
final class EnterpriseWebImageJSFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    // Keep this string in step with the feature class if it is renamed or moved.
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageJSFeature";
    }
}
