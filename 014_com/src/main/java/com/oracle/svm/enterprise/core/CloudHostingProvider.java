/*
 * Declares the image-singleton interface for reserving heap space of a given size and alignment.
 * singleton() looks up the registered implementation, and @Fold lets that lookup fold to a
 * constant.
 */
package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.api.replacements.Fold;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

public interface CloudHostingProvider {

    @Fold
    static CloudHostingProvider singleton() {
        return ImageSingletons.lookup(CloudHostingProvider.class);
    }

    Pointer reserveHeapSpace(UnsignedWord size, UnsignedWord alignment);
}
