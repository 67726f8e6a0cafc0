/*
 * Build-time feature that installs an EnterpriseReferenceAccess as the ReferenceAccess image
 * singleton, so later lookups of ReferenceAccess get the option-capped address space size.
 */
package com.oracle.svm.enterprise.core.heap;

import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.heap.ReferenceAccessFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
class EnterpriseReferenceAccessFeature extends ReferenceAccessFeature {

    /**
     * Does not call super, so only this instance is added under ReferenceAccess.
     */
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        ImageSingletons.add(ReferenceAccess.class, new EnterpriseReferenceAccess());
    }
}
