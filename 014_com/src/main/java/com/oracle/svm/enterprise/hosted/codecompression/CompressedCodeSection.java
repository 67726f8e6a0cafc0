/*
 * Builds the image's compressed code section from a code cache once the image heap layout is
 * finished. If the cache has no compressed compilations, create returns an empty section.
 * Otherwise the code cache lays out its methods in a buffer with the target's byte order, and each
 * cluster's slice is compressed on its own. The pieces are joined into one byte array, with each
 * cluster's starting offset recorded.
 */
package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.enterprise.core.codecompression.CodeCompressor;
import com.oracle.svm.hosted.image.RelocatableBuffer;
import com.oracle.svm.shared.BuildPhaseProvider;

import java.io.ByteArrayOutputStream;

/**
 * Cluster-compressed methods, ready for emission into the native image, together with the offset of
 * each cluster within the compressed bytes.
 */
final class CompressedCodeSection {
    private final byte[] bytes;
    /**
     * Entry i is where cluster i starts in bytes. Its compressed length is the next entry minus
     * this one, or bytes.length minus this one for the last cluster.
     */
    private final int[] clusterCompressedOffsets;
    private final int runtimeDecompressedCodeBufferSize;

    CompressedCodeSection(byte[] bytes, int[] clusterCompressedOffsets, int runtimeDecompressedCodeBufferSize) {
        this.bytes = bytes;
        this.clusterCompressedOffsets = clusterCompressedOffsets;
        this.runtimeDecompressedCodeBufferSize = runtimeDecompressedCodeBufferSize;
    }

    /**
     * Zero clusters, no bytes and a decompression buffer size of zero.
     */
    static CompressedCodeSection empty() {
        return new CompressedCodeSection(new byte[0], new int[0], 0);
    }

    static CompressedCodeSection create(LIRNativeImageCodeCacheWithCompression codeCache) {
        assert BuildPhaseProvider.isHeapLayoutFinished() : "Preparing methods for compression requires image heap layout.";
        if (!codeCache.hasCompressedCompilations()) {
            return empty();
        }
        // The buffer spans the whole runtime decompressed layout, so each cluster's runtime offset
        // and size index straight into it.
        RelocatableBuffer buffer = new RelocatableBuffer(codeCache.getCompressedCodeClusters().getRuntimeDecompressedCodeBufferSize(), SubstrateTarget.getArchitecture().getByteOrder());
        codeCache.prepareMethodsForCompression(buffer);
        return compressCodeClusters(codeCache.getCompressedCodeClusters(), buffer);
    }

    private static CompressedCodeSection compressCodeClusters(CodeClusters clusters, RelocatableBuffer buffer) {
        byte[] uncompressedCode = buffer.getBackingArray();
        CodeCompressor compressor = CodeCompressor.singleton();
        ByteArrayOutputStream compressedCode = new ByteArrayOutputStream();
        int[] clusterCompressedOffsets = new int[clusters.getNumberOfClusters()];
        for (int i = 0; i < clusters.getNumberOfClusters(); i++) {
            CodeClusters.Cluster cluster = clusters.get(i);
            // The stream size is read before writing, so it is the cluster's start. For example,
            // compressed sizes 40 and 25 give offsets [0, 40] and 65 bytes.
            clusterCompressedOffsets[i] = compressedCode.size();
            compressedCode.writeBytes(compressor.compress(
                            uncompressedCode,
                            cluster.getRuntimeOffset(),
                            cluster.getRuntimeSize()));
        }
        return new CompressedCodeSection(compressedCode.toByteArray(), clusterCompressedOffsets, clusters.getRuntimeDecompressedCodeBufferSize());
    }

    byte[] getBytes() {
        return bytes;
    }

    int getSizeInBytes() {
        return bytes.length;
    }

    int[] getClusterCompressedOffsets() {
        return clusterCompressedOffsets;
    }

    public int getRuntimeDecompressedCodeBufferSize() {
        return runtimeDecompressedCodeBufferSize;
    }
}
