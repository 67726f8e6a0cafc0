package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.core.code.CodeInfoAccess;
import com.oracle.svm.core.code.RuntimeCodeInfoAccess;
import com.oracle.svm.core.heap.CodeReferenceMapDecoder;
import com.oracle.svm.core.heap.ObjectReferenceVisitor;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.util.UnsignedUtils;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.core.common.NumUtil;

import org.graalvm.nativeimage.c.type.CTypeConversion;
import org.graalvm.word.Pointer;

/**
 * The bytes of a run-time compiled method and the references embedded in them: its code (the
 * primary bytes), the offset at which its data section starts (the primary length), the data
 * section (the secondary bytes), and for each embedded reference its offset from the code start,
 * negated where the reference is stored compressed, with the object it refers to.
 */
final class CodeReferenceData {
    final byte[] primaryBytes;
    final int primaryLength;
    final byte[] secondaryBytes;
    final int[] offsets;
    final Object[] values;

    private CodeReferenceData(byte[] primaryBytes, int primaryLength, byte[] secondaryBytes, int[] offsets, Object[] values) {
        this.primaryBytes = primaryBytes;
        this.primaryLength = primaryLength;
        this.secondaryBytes = secondaryBytes;
        this.offsets = offsets;
        this.values = values;
    }

    /** Copies the code and data of {@code info}, and the references its code constants map names. */
    static CodeReferenceData of(CodeInfo info) {
        Pointer codeStart = (Pointer) CodeInfoAccess.getCodeStart(info);
        int codeSize = UnsignedUtils.safeToInt(CodeInfoAccess.getCodeSize(info));
        int dataOffset = UnsignedUtils.safeToInt(CodeInfoAccess.getDataOffset(info));
        int dataSize = UnsignedUtils.safeToInt(CodeInfoAccess.getDataSize(info));
        ReferenceCollector collector = new ReferenceCollector(codeStart);
        // Only the references listed in the code constants reference map are collected, in the
        // order the walk visits them.
        CodeReferenceMapDecoder.walkOffsetsFromPointer(codeStart, RuntimeCodeInfoAccess.getCodeConstantsReferenceMapEncoding(info),
                        RuntimeCodeInfoAccess.getCodeConstantsReferenceMapIndex(info), collector, null);
        // The visitor always appends to both lists together, so offsets[i] and values[i] describe
        // the same reference.
        int[] offsets = new int[collector.offsets.size()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = collector.offsets.get(i);
        }
        // The data bytes are copied starting at codeStart + dataOffset, so dataOffset also serves
        // as the primary length.
        return new CodeReferenceData(copyBytes(codeStart, codeSize), dataOffset, copyBytes(codeStart.add(dataOffset), dataSize), offsets, collector.values.toArray());
    }

    private static byte[] copyBytes(Pointer start, int size) {
        byte[] bytes = new byte[size];
        // Copies size bytes out of code memory into a heap array, which no longer depends on that
        // memory afterwards.
        CTypeConversion.asByteBuffer(start, size).get(bytes);
        return bytes;
    }

    private static final class ReferenceCollector implements ObjectReferenceVisitor {
        private final Pointer codeStart;
        /**
         * Lists are used because the number of references is known only when the walk ends.
         */
        final List<Integer> offsets = new ArrayList<>();
        final List<Object> values = new ArrayList<>();

        ReferenceCollector(Pointer codeStart) {
            this.codeStart = codeStart;
        }

        @Override
        public boolean visitObjectReference(Pointer objRef, boolean compressed, Object holderObject) {
            // Offset from the code start, with the sign marking compression: a compressed
            // reference at 24 is stored as -24.
            offsets.add(UnsafeAccess.applySign(NumUtil.safeToInt(objRef.subtract(codeStart).rawValue()), compressed));
            values.add(ReferenceAccess.singleton().readObjectAt(objRef, compressed));
            // Returning true keeps the walk going, so every reference in the map is collected.
            return true;
        }
    }
}
