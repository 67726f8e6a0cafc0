/*
 * Interface for loading and unloading an auxiliary image at run time, plus byte offsets for the
 * auxiliary image header. Callers reach the single implementation through get(), which looks it up
 * among the image singletons.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.Uninterruptible;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/**
 * Methods and constants used for loading or unloading an auxiliary image.
 */
public interface AuxiliaryImageProvider {
    /**
     * The auxiliary header starts directly after the end offset defined by the ELF header writer.
     */
    int AUXILIARY_IMAGE_HEADER_OFFSET = ElfHeaderWriter.END_OFFSET;

    /*
     * Offsets of fields within the auxiliary image header.
     */
    int AUXILIARY_IMAGE_HEAP_OFFSET_IN_FILE_OFFSET = 128;
    int AUXILIARY_IMAGE_HEAP_SIZE_IN_FILE_OFFSET = 152;
    int AUXILIARY_IMAGE_HEAP_SIZE_IN_MEMORY_OFFSET = 160;

    @Fold
    static AuxiliaryImageProvider get() {
        return ImageSingletons.lookup(AuxiliaryImageProvider.class);
    }

    /**
     * Because it is uninterruptible, implementations may call only other uninterruptible code.
     */
    @Uninterruptible(reason = "Called during isolate initialization.")
    int loadAuxiliaryImage(Pointer isolate, UnsignedWord auxiliaryImageSize, CCharPointer auxiliaryImagePathPtr, WordPointer auxImageHeapSizePtr, WordPointer auxCodeSizePtr);

    int unloadAuxiliaryImage(Pointer isolate, Pointer auxiliaryImageHandlePtr);
}
