/*
 * This VM feature sets a vendor system property during registration. It also builds the VM info
 * string as comma-separated parts: the GC name, then "compressed references" and "pgo" when each
 * is enabled.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.core.AuxiliaryImageOptions;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.hosted.VMFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.graalvm.nativeimage.hosted.Feature;

/**
 * Sets the vendor system property and describes the selected Java VM configuration.
 */
@AutomaticallyRegisteredFeature
public class s extends VMFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // The property is set before super.afterRegistration, so the base registration already
        // sees it.
        System.setProperty("org.graalvm.vendor", "Oracle Corporation");
        super.afterRegistration(access);
    }

    @Override
    protected String determineVMInfo() {
        List<String> infos = new ArrayList<>();
        if (SubstrateOptions.useG1GC()) {
            infos.add("g1 gc");
        } else {
            // Every GC other than G1 is reported under the name from getSelectedGCName.
            infos.add(getSelectedGCName());
        }
        if (AuxiliaryImageOptions.useCompressedReferences()) {
            infos.add("compressed references");
        }
        if (PGOFeature.isPGOEnabled()) {
            infos.add("pgo");
        }
        // With G1, compressed references and no PGO, the result is "g1 gc, compressed references".
        return infos.stream().collect(Collectors.joining(", "));
    }
}
