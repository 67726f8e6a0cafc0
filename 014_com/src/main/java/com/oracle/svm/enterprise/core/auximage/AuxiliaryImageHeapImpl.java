package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.genscavenge.AuxiliaryImageHeap;

import java.security.SecureRandom;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.Pointer;

/**
 * The auxiliary image heap of this image: the address range into which an auxiliary image was
 * mapped ({@link AuxiliaryImageRegions}), and the id that auxiliary images record of the image
 * they were made in.
 */
final class AuxiliaryImageHeapImpl extends AuxiliaryImageHeap {
    /**
     * Made when the image is built, where this singleton is created, so each built image has an id
     * of its own. Never zero, which the loader reads as a missing id.
     */
    final long primaryImageId = new SecureRandom().nextLong() | 1;

    @Fold
    public static AuxiliaryImageHeapImpl singleton() {
        // The cast holds only while this class is the registered AuxiliaryImageHeap. @Fold turns
        // the lookup into a build-time constant.
        return (AuxiliaryImageHeapImpl) ImageSingletons.lookup(AuxiliaryImageHeap.class);
    }

    @Override
    public boolean containsObject(Pointer address) {
        // An address counts as contained only if it lies in the mapped auxiliary image regions.
        return AuxiliaryImageRegions.contains(address);
    }
}
