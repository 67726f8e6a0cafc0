package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

public interface AuxiliaryImageProvider {
    int AUXILIARY_IMAGE_HEADER_OFFSET = AuxiliaryImageHeaderWriter.totalHeaderSize;

    /**
     * Byte offset of the heap offset field inside the header. The two fields after it are each a
     * long, giving 128, 136 and 144.
     */
    int AUXILIARY_IMAGE_HEAP_OFFSET_IN_FILE_OFFSET = 128;

    /**
     * 8 bytes past the heap offset field, so the size in file starts at 136.
     */
    int AUXILIARY_IMAGE_HEAP_SIZE_IN_FILE_OFFSET = AUXILIARY_IMAGE_HEAP_OFFSET_IN_FILE_OFFSET + Long.BYTES;

    /**
     * 8 bytes past the size in file, so the size in memory starts at 144.
     */
    int AUXILIARY_IMAGE_HEAP_SIZE_IN_MEMORY_OFFSET = AUXILIARY_IMAGE_HEAP_SIZE_IN_FILE_OFFSET + Long.BYTES;

    /**
     * Folded at build time into the registered singleton, so lookup is not done at run time.
     */
    @Fold
    static AuxiliaryImageProvider get() {
        return ImageSingletons.lookup(AuxiliaryImageProvider.class);
    }

    /**
     * Loads an auxiliary image.
     *
     * @param headerPtr pointer to the image header.
     * @param headerSize size of the image header.
     * @param imagePath the path of the auxiliary image to be loaded.
     * @param baseOut pointer for the base address to be written into.
     * @param sizeOut pointer for the heap size to be written into.
     */
    int loadAuxiliaryImage(Pointer headerPtr, UnsignedWord headerSize, CCharPointer imagePath, WordPointer baseOut, WordPointer sizeOut);

    /**
     * Unloads the auxiliary image.
     *
     * @param imageHeaderPtr pointer to the image header.
     * @param handle to the image to unload.
     */
    int unloadAuxiliaryImage(Pointer imageHeaderPtr, Pointer handle);
}
