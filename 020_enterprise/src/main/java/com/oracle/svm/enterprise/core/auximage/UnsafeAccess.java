/*
 * Holds a method's code reference data: a primary and a secondary byte array, plus parallel arrays
 * of offsets and referenced values. Offsets below primaryLength index the primary array. Larger
 * offsets index the secondary array after primaryLength is subtracted, and the sign of an offset
 * is a separate flag. replaceObjects registers both arrays with the writer, which then calls
 * scanObject on each array to report the references inside it.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.core.config.ConfigurationValues;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.vm.ci.meta.JavaKind;

final class UnsafeAccess implements HeapObjectScanner {
    final byte[] primaryBytes;
    final int primaryLength;
    final byte[] secondaryBytes;
    final int[] offsets;
    final Object[] values;

    static UnsafeAccess fromCodeInfo(CodeInfo info) {
        CodeReferenceData data = CodeReferenceData.of(info);
        return new UnsafeAccess(data.primaryBytes, data.primaryLength, data.secondaryBytes, data.offsets, data.values);
    }
    static int applySign(int n, boolean negate) {
        assert n >= 0;
        return negate ? -n : n;
    }
    static int absoluteValue(int n) {
        return (n < 0) ? -n : n;
    }
    static boolean isNegative(int n) {
        return n < 0;
    }

    UnsafeAccess(byte[] primaryBytes, int primaryLength, byte[] secondaryBytes, int[] offsets, Object[] values) {
        this.primaryBytes = primaryBytes;
        this.primaryLength = primaryLength;
        this.secondaryBytes = secondaryBytes;
        this.offsets = offsets;
        this.values = values;
        assert offsets.length == values.length;
        // primaryLength may exceed the primary array's length; positions in between belong to
        // neither array, as the loop below asserts.
        assert primaryBytes.length <= primaryLength;
        for (int offset : offsets) {
            offset = absoluteValue(offset);
            assert offset >= 0 && offset < primaryBytes.length || offset >= primaryLength && (offset - primaryLength) < secondaryBytes.length;
        }
    }

    public void replaceObjects(AuxiliaryImageObjectReplacer.Access aor) {
        AuxiliaryImageWriter.ObjectAccess ar = (AuxiliaryImageWriter.ObjectAccess)aor;
        ar.addArray(primaryBytes, this);
        ar.addArray(secondaryBytes, this);
    }

    @Override
    public boolean scanObject(Object holdingArray, ReferenceEdgeVisitor visitor) {
        assert holdingArray == primaryBytes || holdingArray == secondaryBytes;
        byte[] array = (byte[])holdingArray;
        // Example: with primaryLength 100, an offset of -120 has absolute value 120. It is skipped
        // for the primary array and reported for the secondary array at index 20, with the
        // negative flag set.
        for (int i = 0; i < offsets.length; i++) {
            int absOffset = absoluteValue(offsets[i]);
            if (array == primaryBytes) {
                if (absOffset >= primaryLength) {
                    continue;
                }
            } else {
                if (absOffset < primaryLength) {
                    continue;
                } else {
                    absOffset -= primaryLength;
                }
            }
            assert absOffset >= 0 && absOffset < array.length;
            // A false from the visitor stops the scan and is returned to the caller.
            if (!visitor.visitEdge(array, getByteArrayBaseOffset() + absOffset, isNegative(offsets[i]), values[i])) {
                return false;
            }
        }
        return true;
    }
    @Fold
    protected static int getByteArrayBaseOffset() {
        return ConfigurationValues.getObjectLayout().getArrayBaseOffset(JavaKind.Byte);
    }
}
