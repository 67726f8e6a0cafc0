package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.shared.Uninterruptible;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/**
 * Defines how auxiliary images are to be loaded into isolates.
 */
public interface AuxiliaryImageProvider {
    /**
     * The offset of the {@link AuxiliaryImageHeader} structure within the auxiliary image headers.
     */
    int AUXILIARY_IMAGE_HEADER_OFFSET = AuxiliaryImageFileHeader.AUX_HEADER_STRUCTURE_OFFSET_IN_FILE;

    /**
     * The offset of imageHeapOffsetInFile in the auxiliary image header buffer.
     */
    int AUXILIARY_IMAGE_HEAP_OFFSET_IN_FILE_OFFSET = AuxiliaryImageFileHeader.AUX_IMAGE_HEAP_OFFSET_IN_FILE_WORD_OFFSET_IN_FILE;

    /**
     * The offset of imageHeapSizeInFile in the auxiliary image header buffer.
     */
    int AUXILIARY_IMAGE_HEAP_SIZE_IN_FILE_OFFSET = AuxiliaryImageFileHeader.AUX_IMAGE_HEAP_SIZE_IN_FILE_WORD_OFFSET_IN_FILE;

    /**
     * The offset of imageHeapSizeInMemory in the auxiliary image header buffer.
     */
    int AUXILIARY_IMAGE_HEAP_SIZE_IN_MEMORY_OFFSET = AuxiliaryImageFileHeader.AUX_IMAGE_HEAP_SIZE_IN_MEMORY_WORD_OFFSET_IN_FILE;

    /**
     * Inlinable and uninterruptible because it is called from image loading during isolate
     * start-up.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    static AuxiliaryImageProvider get() {
        return ImageSingletons.lookup(AuxiliaryImageProvider.class);
    }

    /**
     * Loads an auxiliary image. Called during isolate initialization.
     */
    @Uninterruptible(reason = "Called during isolate initialization.")
    int loadAuxiliaryImage(Pointer headerBuffer, UnsignedWord headerBufferSize, CCharPointer path, WordPointer imageHeapStart, WordPointer imageHeapEnd);

    /**
     * Unloads an auxiliary image.
     */
    int unloadAuxiliaryImage(Pointer loadTimeFileStartPointerLate, Pointer loadTimeFileStartPointerEarly);
}
