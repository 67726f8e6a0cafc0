/*
 * Lets patch sites inside a code info's byte data be visited after that data has been split into
 * two byte arrays. fromCodeInfo takes the sections, the split offset and the parallel relocation
 * lists from CodeInfoFields. registerArrays then registers both arrays with the object replacer.
 * For each registered array, visitReferences passes the patcher only the relocations that fall
 * inside that array, stopping at the first patch that fails.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.core.config.ConfigurationValues;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.Fold;

/**
 * Byte data of a {@link CodeInfo} held in two arrays, together with the offsets at which values
 * are patched. Offsets below {@code splitOffset} refer to the first array, the others to the
 * second one; a negative offset marks a negated entry.
 */
final class UnsafeOffsets implements ArrayPatchable {
    final byte[] firstSection;
    final int splitOffset;
    final byte[] secondSection;
    final int[] relocationOffsets;
    final Object[] relocationValues;

    static UnsafeOffsets fromCodeInfo(CodeInfo codeInfo) {
        CodeInfoFields fields = CodeInfoFields.of(codeInfo);
        return new UnsafeOffsets(fields.firstSection, fields.splitOffset, fields.secondSection, fields.relocationOffsets, fields.relocationValues);
    }

    /**
     * Index 0 cannot carry the negative mark, since -0 equals 0 and isNegated reports false for
     * it.
     */
    static int signedIndex(int index, boolean isNegative) {
        assert index >= 0;
        return isNegative ? -index : index;
    }

    static int magnitude(int index) {
        return index < 0 ? -index : index;
    }

    static boolean isNegated(int index) {
        return index < 0;
    }

    UnsafeOffsets(byte[] firstSection, int splitOffset, byte[] secondSection, int[] relocationOffsets, Object[] relocationValues) {
        this.firstSection = firstSection;
        this.splitOffset = splitOffset;
        this.secondSection = secondSection;
        this.relocationOffsets = relocationOffsets;
        this.relocationValues = relocationValues;

        assert relocationOffsets.length == relocationValues.length;
        // Requiring firstSection.length <= splitOffset keeps the two index ranges apart, so each
        // relocation belongs to at most one array.
        assert firstSection.length <= splitOffset;

        for (var relocationOffset : relocationOffsets) {
            int absoluteOffset = magnitude(relocationOffset);
            assert absoluteOffset >= 0 && absoluteOffset < firstSection.length ||
                    absoluteOffset >= splitOffset && absoluteOffset - splitOffset < secondSection.length;
        }
    }

    @Override
    public void registerArrays(AuxiliaryImageObjectReplacer.Access access) {
        // The cast requires access to be an ObjectReplacerAccess; both arrays are registered with
        // this same object as their patchable.
        ObjectReplacerHolder.ObjectReplacerAccess objectReplacerAccess = (ObjectReplacerHolder.ObjectReplacerAccess) access;
        objectReplacerAccess.registerArray(firstSection, this);
        objectReplacerAccess.registerArray(secondSection, this);
    }

    @Override
    public boolean visitReferences(Object array, PatchVisitor valuePatcher) {
        assert array == firstSection || array == secondSection;
        byte[] byteArray = (byte[]) array;
        for (int i = 0; i < relocationOffsets.length; i++) {
            // Example with splitOffset 100: entry 20 patches firstSection at index 20, and entry
            // -105 patches secondSection at index 5 with the negated flag set.
            int splitAdjustedOffset = magnitude(relocationOffsets[i]);
            if (byteArray == firstSection) {
                if (splitAdjustedOffset >= splitOffset) {
                    continue;
                }
            } else {
                if (splitAdjustedOffset < splitOffset) {
                    continue;
                }
                splitAdjustedOffset -= splitOffset;
            }
            assert splitAdjustedOffset >= 0 && splitAdjustedOffset < byteArray.length;
            // The array base offset is added so the patcher receives an offset from the start of
            // the array object, not an element index.
            if (!valuePatcher.patch(byteArray, getByteArrayBaseOffset() + splitAdjustedOffset, isNegated(relocationOffsets[i]), relocationValues[i])) {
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
