/*
 * Builds the bytes of the compressed code section and resolves its relocations.
 * copyCompilationCodeBytes fills the buffer with 0xCC and then writes each compilation at its code
 * offset minus the first compilation's offset. resolveReferences then visits every relocation in
 * the buffer, requires it to be a ConstantReference that is not a method pointer, and marks it via
 * NativeImage.markConstantReference at the buffer-relative offset. A final pass throws if any
 * relocation was not handled. The list must be non-empty, and its first entry must have the lowest
 * code offset, otherwise positions would be negative.
 */
package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.hosted.image.NativeImage;
import com.oracle.svm.hosted.image.NativeImageHeap;
import com.oracle.svm.hosted.image.RelocatableBuffer;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.util.VMError;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.graal.compiler.code.CompilationResult;
import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.site.ConstantReference;

import org.graalvm.collections.Pair;

/**
 * Processes the compressed compilations and builds the compressed code buffer. The buffer is
 * padded with the int3 instruction.
 */
final class CompressedCodeBufferBuilder {

    /**
     * Heap handed to markConstantReference for each constant reference.
     */
    private NativeImageHeap imageHeap;

    CompressedCodeBufferBuilder(NativeImageHeap imageHeap) {
        this.imageHeap = imageHeap;
    }

    void build(RelocatableBuffer buffer, List<Pair<HostedMethod, CompilationResult>> compressedCompilations) {
        assert !compressedCompilations.isEmpty();

        copyCompilationCodeBytes(buffer, compressedCompilations);
        resolveReferences(buffer, compressedCompilations);
    }

    /**
     * Copies the code of each compilation to its offset relative to the first compilation.
     */
    private static void copyCompilationCodeBytes(RelocatableBuffer buffer, List<Pair<HostedMethod, CompilationResult>> compressedCompilations) {
        ByteBuffer bb = buffer.getByteBuffer();

        // Example: with the first compilation at 0x5000, a method at 0x5040 is written at buffer
        // position 0x40.
        int firstCompilationOffset = compressedCompilations.getFirst().getLeft().getCodeAddressOffset();
        /*
         * Fill the whole buffer with 0xCC (int3) so that gaps between compilations hold breakpoint
         * instructions.
         */
        for (int i = 0; i < bb.limit(); i++) {
            bb.put(i, (byte) 0xCC);
        }

        for (var pair : compressedCompilations) {
            HostedMethod currentMethod = pair.getLeft();
            CompilationResult compilationResult = pair.getRight();
            bb.position(currentMethod.getCodeAddressOffset() - firstCompilationOffset);
            // Only getTargetCodeSize bytes are copied, which can be fewer than the length of the
            // target code array.
            bb.put(compilationResult.getTargetCode(), 0, compilationResult.getTargetCodeSize());
        }
    }

    /**
     * Marks the constant references of the buffer relative to the first compilation and ensures
     * that all relocations have been resolved.
     */
    private void resolveReferences(RelocatableBuffer buffer, List<Pair<HostedMethod, CompilationResult>> compressedCompilations) {
        Map<Integer, RelocatableBuffer.Info> resolvedPatchSites = new HashMap<>();
        Architecture arch = SubstrateTarget.getArchitecture();
        int firstCompilationOffset = compressedCompilations.getFirst().getLeft().getCodeAddressOffset();
        buffer.forEachRelocation((info, offset) -> {
            // Relocation offsets are in code-section coordinates, so they are shifted by the first
            // compilation's offset to get buffer positions.
            int relativeOffset = offset - firstCompilationOffset;
            // On AArch64 any relocation size is accepted; on other architectures only 4 or 8 bytes
            // are.
            assert arch instanceof AArch64 || info.getRelocationSize() == 4 || info.getRelocationSize() == 8 : "AMD64 Data relocation size should be 4 or 8 bytes. Got size: " +
                            info.getRelocationSize();

            // Throws instead of returning when the reference kind is not allowed in compressed
            // code.
            ConstantReference constantReference = guaranteeReferenceSupportedInCompressedCode(info);
            NativeImage.markConstantReference(buffer, relativeOffset, info, constantReference, arch, imageHeap);
            // Keyed by the unshifted offset, the same value checkAllPatchSitesResolved receives
            // from forEachRelocation.
            resolvedPatchSites.put(offset, info);
        });

        checkAllPatchSitesResolved(resolvedPatchSites, buffer);
    }

    private static ConstantReference guaranteeReferenceSupportedInCompressedCode(RelocatableBuffer.Info info) {
        Object target = info.getTargetObject();
        var targetType = target.getClass().getName();
        // Only constant references are allowed, and method pointers are excluded, matching the
        // CONTAINS_METHOD_POINTER_RELOCATION rejection during selection.
        VMError.guarantee(target instanceof ConstantReference, "%s type of reference is not currently supported in the compressed section", targetType);
        VMError.guarantee(!CodeCompressionMethodSelection.isSubstrateMethodPointer(target), "%s type of reference is not currently supported in the compressed section", targetType);
        return (ConstantReference) target;
    }

    private static void checkAllPatchSitesResolved(Map<Integer, RelocatableBuffer.Info> resolvedPatchSites, RelocatableBuffer buffer) {
        List<String> unresolvedRelocations = new ArrayList<>();
        // Collects every relocation offset not recorded by resolveReferences and reports all of
        // them together, one per line.
        buffer.forEachRelocation((info, offset) -> {
            if (!resolvedPatchSites.containsKey(offset)) {
                unresolvedRelocations.add(String.format("%d -> %s", offset, info));
            }
        });
        if (!unresolvedRelocations.isEmpty()) {
            throw VMError.shouldNotReachHere("Unresolved relocations: %s", String.join("\n", unresolvedRelocations));
        }
    }
}
