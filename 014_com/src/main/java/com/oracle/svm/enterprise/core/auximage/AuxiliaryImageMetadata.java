package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.code.CodeInfoAccess;
import com.oracle.svm.core.code.CodeInfoTable;
import com.oracle.svm.core.genscavenge.ImageHeapInfo;

import java.util.EnumSet;

import org.graalvm.nativeimage.c.function.CodePointer;

/**
 * Metadata of a loaded auxiliary image.
 */
final class AuxiliaryImageMetadata {
    /**
     * The image for which metadata is stored.
     */
    final ImmutableAuxiliaryImage image;

    /**
     * The description of the auxiliary image heap.
     */
    final ImageHeapInfo heapInfo = new ImageHeapInfo();

    /**
     * The persisted runtime code of the image.
     */
    final PersistedRuntimeCode[] code = new PersistedRuntimeCode[0];

    /**
     * Code start of the original image.
     */
    final CodePointer originalImageCodeStart = CodeInfoAccess.getCodeStart(CodeInfoTable.getFirstImageCodeInfo());

    /**
     * Observers that will be notified of auxiliary image installation events.
     */
    final AuxiliaryImageCodeObserver[] codeObservers = new AuxiliaryImageCodeObserver[0];

    /**
     * The CPU features associated with the image.
     */
    final EnumSet<?> cpuFeatures;

    /**
     * The code and observer arrays start empty. originalImageCodeStart is read from the first
     * image's code info when the object is constructed.
     */
    AuxiliaryImageMetadata(ImmutableAuxiliaryImage image, EnumSet<?> cpuFeatures) {
        this.image = image;
        this.cpuFeatures = cpuFeatures;
    }
}
