package com.oracle.svm.enterprise.core;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/**
 * Reserves the address space of the heap in place of the platform's virtual memory provider,
 * when an image installs one.
 */
public interface AddressSpaceReserver {
    /**
     * This is the reserver that the image registered under this interface.
     */
    static AddressSpaceReserver singleton() {
        return ImageSingletons.lookup(AddressSpaceReserver.class);
    }

    /** Reserves {@code size} bytes aligned to {@code alignment}; a null pointer if it fails. */
    Pointer reserve(UnsignedWord size, UnsignedWord alignment);
}
