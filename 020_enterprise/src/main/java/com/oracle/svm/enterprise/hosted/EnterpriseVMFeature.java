/*
 * Sets the vendor system property at registration and builds the VM info string from the selected
 * GC, compressed references and PGO.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.hosted.VMFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class EnterpriseVMFeature extends VMFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // The property is set before the base registration step runs.
        System.setProperty("org.graalvm.vendor", "Oracle Corporation");
        super.afterRegistration(access);
    }

    @Override
    protected String determineVMInfo() {
        List<String> jfrVMInfo = new ArrayList<>();
        if (SubstrateOptions.useG1GC()) {
            jfrVMInfo.add("g1 gc");
        } else {
            jfrVMInfo.add(getSelectedGCName());
        }
        if (EnterpriseCoreOptions.useCompressedReferences()) {
            jfrVMInfo.add("compressed references");
        }
        if (PGOFeature.isPGOEnabled()) {
            jfrVMInfo.add("pgo");
        }
        // Entries are joined with ", ", e.g. G1 with compressed references and PGO gives "g1 gc,
        // compressed references, pgo"; any other collector contributes the name returned by
        // getSelectedGCName.
        return jfrVMInfo.stream().collect(Collectors.joining(", "));
    }
}
