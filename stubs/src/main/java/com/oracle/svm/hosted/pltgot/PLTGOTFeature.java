// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.pltgot;

import java.util.HashSet;
import java.util.Set;

import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.meta.SharedMethod;

/** The builder's feature that calls methods through the PLT and GOT. */
public class PLTGOTFeature implements InternalFeature {
    private final Set<SharedMethod> directGOTRelocations = new HashSet<>();

    /** The feature is found as a singleton from registration on. */
    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        ImageSingletons.add(PLTGOTFeature.class, this);
    }

    /** The support that resolves the methods' addresses adds what it needs to the image. */
    @Override
    public void afterAbstractImageCreation(AfterAbstractImageCreationAccess access) {
        MethodAddressResolutionSupport support = HostedPLTGOTConfiguration.singleton().getMethodAddressResolutionSupport();
        if (support != null) {
            support.augmentImage(((com.oracle.svm.hosted.FeatureImpl.AfterAbstractImageCreationAccessImpl) access).getImage());
        }
    }

    public static PLTGOTFeature singleton() {
        return ImageSingletons.lookup(PLTGOTFeature.class);
    }

    /** The GOT entries of these methods are relocated to the methods' code directly. */
    public void markForDirectGOTRelocation(Set<SharedMethod> methods) {
        directGOTRelocations.addAll(methods);
    }
}
