/*
 * Build-time interface that turns a relocatable code buffer into compressed bytes; its
 * implementation is looked up as an image singleton.
 */
package com.oracle.svm.enterprise.core.codecompression;

import com.oracle.svm.hosted.image.RelocatableBuffer;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@Platforms(Platform.HOSTED_ONLY.class)
public interface CodeCompressor {
    static CodeCompressor singleton() {
        return ImageSingletons.lookup(CodeCompressor.class);
    }

    byte[] compress(RelocatableBuffer buffer);
}
