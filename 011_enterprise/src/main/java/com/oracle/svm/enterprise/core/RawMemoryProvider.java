package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/**
 * Image singleton that allocates raw native memory.
 */
public interface RawMemoryProvider {

    @Fold
    static RawMemoryProvider singleton() {
        return ImageSingletons.lookup(RawMemoryProvider.class);
    }

    /**
     * Allocate a chunk of {@code size} bytes at the specified {@code alignment}.
     */
    Pointer allocate(UnsignedWord size, UnsignedWord alignment);

}
