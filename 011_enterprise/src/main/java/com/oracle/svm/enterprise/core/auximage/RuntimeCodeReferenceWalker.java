/*
 * Reports the object references held in the two byte arrays of a runtime code encoding to a
 * reference visitor. fromCodeInfo builds a walker from a CodeInfoEncoding; register ties both
 * arrays to this walker, and visit, called with one of them, reports for each offset inside that
 * array the slot's address, the offset's sign flag and the matching value.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.core.config.ConfigurationValues;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.vm.ci.meta.JavaKind;

final class RuntimeCodeReferenceWalker implements ReferenceWalkerSource {
    /**
     * Offsets index one combined space: positions below secondStart fall in firstBytes, positions
     * from secondStart on fall in secondBytes. Each offset's sign is a flag, and values[i] pairs
     * with offsets[i]. Example: with secondStart 100, offset -105 means secondBytes index 5 with
     * the flag set.
     */
    final byte[] firstBytes; final int secondStart; final byte[] secondBytes; final int[] offsets; final Object[] values;

    static RuntimeCodeReferenceWalker fromCodeInfo(CodeInfo info) {
        CodeInfoEncoding encoding = CodeInfoEncoding.forCodeInfo(info);
        return new RuntimeCodeReferenceWalker(encoding.firstBytes, encoding.secondStart, encoding.secondBytes, encoding.offsets, encoding.values);
    }

    /** Encodes a flag in the sign of a non-negative offset. */
    static int applySign(int offset, boolean isNegative) {
        assert offset >= 0;
        // An offset of 0 cannot carry the flag, since -0 equals 0.
        return isNegative ? -offset : offset;
    }
    static int absolute(int offset) {
        return offset < 0 ? -offset : offset;
    }
    static boolean isNegative(int offset) {
        return offset < 0;
    }

    RuntimeCodeReferenceWalker(byte[] firstBytes, int secondStart, byte[] secondBytes, int[] offsets, Object[] values) {
        this.firstBytes = firstBytes; this.secondStart = secondStart; this.secondBytes = secondBytes; this.offsets = offsets; this.values = values;

        assert offsets.length == values.length;
        // Keeps the two ranges apart so every position maps to exactly one array.
        assert firstBytes.length <= secondStart;
        for (int offset : offsets) {
            int position = absolute(offset);
            assert (position >= 0 && position < firstBytes.length) || (position >= secondStart && position - secondStart < secondBytes.length);
        }
    }

    public void register(AuxiliaryImageObjectReplacer.Access access) {
        ObjectReplacerSupport.ReferenceAccess ra = (ObjectReplacerSupport.ReferenceAccess) access;

        // Both arrays name this walker as their source, which is why visit may receive either one.
        ra.registerObject(firstBytes, this);
        ra.registerObject(secondBytes, this);
    }

    @Override
    public void visit(Object obj, ReferenceVisitor visitor) {
        assert obj == firstBytes || obj == secondBytes;
        byte[] bytes = (byte[]) obj;
        for (int i = 0; i < offsets.length; i++) {
            int position = absolute(offsets[i]);
            if (bytes == firstBytes) {
                if (position >= secondStart) {
                    // For [firstBytes], skip the part belongs to [secondBytes].
                    continue;
                }
            } else if (position < secondStart) {
                // For [secondBytes], skip the part belongs to [firstBytes].
                continue;
            } else {
                // Rebases onto secondBytes, e.g. position 105 with secondStart 100 becomes index
                // 5.
                position -= secondStart;
            }

            assert position >= 0 && position < bytes.length;
            // Adding the byte array base offset turns the element index into the slot's offset
            // from the array object's start.
            visitor.visitReference(bytes, getByteArrayBaseOffset() + position, isNegative(offsets[i]), values[i]);
        }
    }

    @Fold
    protected static int getByteArrayBaseOffset() {
        return ConfigurationValues.getObjectLayout().getArrayBaseOffset(JavaKind.Byte);
    }
}
