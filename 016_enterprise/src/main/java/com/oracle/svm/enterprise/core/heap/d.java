/*
 * Feature that registers AddressSpaceReferenceAccess as the ReferenceAccess singleton. It
 * overrides the superclass registration without calling it, so only this instance is added here.
 */
package com.oracle.svm.enterprise.core.heap;

import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.heap.ReferenceAccessFeature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
class d extends ReferenceAccessFeature {
    @Override
    public void afterRegistration(Feature.AfterRegistrationAccess access) {
        ImageSingletons.add(ReferenceAccess.class, new AddressSpaceReferenceAccess());
    }
}
