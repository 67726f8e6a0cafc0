/*
 * Fills a 64-byte little-endian relocatable buffer with the repeating pattern 0 to 4 and
 * compresses it. Gunzipping the result with the standard GZIPInputStream must give back the
 * buffer's backing array byte for byte.
 */
package com.oracle.svm.enterprise.core.codecompression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import com.oracle.svm.hosted.image.RelocatableBuffer;

class GZipCodeCompressorTest {
    @Test
    void compressesTheCodeBytesAsGzip() throws Exception {
        RelocatableBuffer buffer = new RelocatableBuffer(64, ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 64; i++) {
            // An absolute put writes at index i without moving the buffer's position.
            buffer.getByteBuffer().put(i, (byte) (i % 5));
        }
        byte[] compressed = new GZipCodeCompressor().compress(buffer);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            assertArrayEquals(buffer.getBackingArray(), in.readAllBytes());
        }
    }
}
