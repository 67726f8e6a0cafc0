/*
 * Adjusts VM feature setup for the enterprise build by setting the vendor system property before
 * base registration. It also builds the VM info string from the selected GC plus optional
 * compressed-references and PGO markers.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.hosted.VMFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
public class EnterpriseVMFeature extends VMFeature {

    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        // Set before super.afterRegistration so the base registration already sees the vendor
        // value.
        System.setProperty("org.graalvm.vendor", "Oracle Corporation");
        super.afterRegistration(access);
    }

    /**
     * Joins the parts with ', ': the GC name alone when neither option is on, or the GC name
     * followed by 'compressed references, pgo' when both are.
     */
    protected String determineVMInfo() {
        List<String> features = new ArrayList<>();
        features.add(getSelectedGCName());
        if (SubstrateEnterpriseOptions.useCompressedReferences()) {
            features.add("compressed references");
        }
        if (PGOFeature.isPGOEnabled()) {
            features.add("pgo");
        }
        return String.join(", ", features);
    }
}
