/*
 * Active only when the DeterministicInternedStringsGrouping option is set. After registration it
 * installs DeterministicallyGroupedInternedStrings as the ImageInternedStrings singleton, or
 * checks that the existing one has that type.
 */
package com.oracle.svm.enterprise.core.jdk.strings;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public final class DeterministicallyGroupedInternedStringsFeature implements InternalFeature {

    @Override
    public boolean isInConfiguration(Feature.IsInConfigurationAccess access) {
        return SubstrateEnterpriseOptions.DeterministicInternedStringsGrouping.getValue();
    }

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        DeterministicallyGroupedInternedStrings.ensureInstalled();
    }
}
