package com.oracle.svm.enterprise.core;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/**
 * Reserves the address range of the heap in place of the default reservation, on platforms that
 * install one as an image singleton.
 */
public interface HeapReserver {

    static HeapReserver singleton() {
        // ImageSingletons.lookup throws when no platform installed a reserver, so check
        // ImageSingletons.contains first.
        return ImageSingletons.lookup(HeapReserver.class);
    }

    /** Reserves size bytes at the given alignment; null if that fails. */
    Pointer reserve(UnsignedWord size, UnsignedWord alignment);
}
