/*
 * At build time, gzips the complete backing array of a relocatable code buffer and returns the
 * compressed bytes as a new array.
 */
package com.oracle.svm.enterprise.core.codecompression;

import com.oracle.svm.hosted.image.RelocatableBuffer;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public class GZipCodeCompressor implements CodeCompressor {

    @Override
    public byte[] compress(RelocatableBuffer buffer) {
        byte[] uncompressed = buffer.getBackingArray();
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            try (GZIPOutputStream gzip = new GZIPOutputStream(stream)) {
                gzip.write(uncompressed);
            }
            // The inner try has already closed the gzip stream, which writes the trailer; reading
            // the bytes inside it would give an incomplete stream.
            return stream.toByteArray();
        } catch (IOException e) {
            // IOException is rethrown unchecked so that the compress signature declares no
            // exception.
            throw new RuntimeException(e);
        }
    }
}
