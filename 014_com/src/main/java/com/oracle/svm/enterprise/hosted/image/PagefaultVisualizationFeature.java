/*
 * Turns on image heap reason support during registration, but only when the PagefaultVisualization
 * option is set; otherwise the feature is left out of the configuration.
 */
package com.oracle.svm.enterprise.hosted.image;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public final class PagefaultVisualizationFeature implements InternalFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return SubstrateEnterpriseOptions.PagefaultVisualization.getValue();
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Runs right after registration, so the reason support is in place before any later
        // feature phase.
        EnterpriseImageHeapReasonSupport.ensureInstalled();
    }
}
