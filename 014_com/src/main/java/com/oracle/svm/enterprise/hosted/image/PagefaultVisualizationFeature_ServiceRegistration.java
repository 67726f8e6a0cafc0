/*
 * Names the feature class by its fully qualified string for automatic feature registration; the
 * string has to match the class name exactly.
 */
package com.oracle.svm.enterprise.hosted.image;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeatureServiceRegistration;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public final class PagefaultVisualizationFeature_ServiceRegistration implements AutomaticallyRegisteredFeatureServiceRegistration {
    @Override
    public String getClassName() {
        return "com.oracle.svm.enterprise.hosted.image.PagefaultVisualizationFeature";
    }
}
