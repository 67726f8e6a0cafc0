/*
 * Captures the metadata of runtime-compiled code found at a given code address as Java arrays and
 * values. ofCodeAddress looks up the code info, tethers it and calls ofCodeInfo, whose only job is
 * to pass from uninterruptible into interruptible code. snapshotCodeInfo then reads every encoding
 * and table, registers the split byte sections with the object replacer through UnsafeOffsets, and
 * builds the snapshot. The constructor adds heap object data derived from the name and installed
 * code, and isCodeValid reports every snapshot as valid.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.NonmovableArrays;
import com.oracle.svm.core.code.CodeInfo;
import com.oracle.svm.core.code.CodeInfoAccess;
import com.oracle.svm.core.code.CodeInfoTable;
import com.oracle.svm.core.code.CodeInfoTether;
import com.oracle.svm.core.code.RuntimeCodeInfoAccess;
import com.oracle.svm.core.code.UntetheredCodeInfo;
import com.oracle.svm.core.code.UntetheredCodeInfoAccess;
import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.core.meta.SharedMethod;

import org.graalvm.word.WordFactory;

/**
 * Heap copy of the code metadata of a runtime-compiled method.
 */
final class InstalledCodeSnapshot extends InstalledCodeHandle {
    final String name;
    final SharedMethod method;
    final int tier;
    final byte[] stackReferenceMapEncoding;
    final byte[] codeInfoIndex;
    final byte[] codeInfoEncodings;
    final byte[] frameInfoEncodings;
    final Object[] frameInfoObjectConstants;
    final Class<?>[] frameInfoSourceClasses;
    final String[] frameInfoSourceMethodNames;
    final byte[] codeConstantsReferenceMapEncoding;
    final long codeConstantsReferenceMapIndex;
    final int[] deoptimizationStartOffsets;
    final byte[] deoptimizationEncodings;
    final Object[] deoptimizationObjectConstants;
    final byte[] codeInfoFirstSection;
    /**
     * Offsets below codeInfoSplitOffset refer to codeInfoFirstSection and the rest to
     * codeInfoSecondSection, as UnsafeOffsets defines.
     */
    final int codeInfoSplitOffset;
    final byte[] codeInfoSecondSection;
    final Object[] heapObjectData;

    @Uninterruptible(reason = "Tethering CodeInfo.")
    static InstalledCodeSnapshot ofCodeAddress(SubstrateInstalledCode installedCode, long codeAddress, AuxiliaryImageObjectReplacer.Access access) {
        // The assert below requires the address to belong to runtime-installed code, not to the
        // image's built-in code info.
        UntetheredCodeInfo codeInfo = CodeInfoTable.lookupCodeInfo(WordFactory.pointer(codeAddress));
        assert codeInfo.notEqual(CodeInfoTable.getImageCodeInfo());

        // Returns null when no code info covers the address or when that code info is no longer
        // alive, so a caller has to handle a missing snapshot.
        if (!codeInfo.isNull() && UntetheredCodeInfoAccess.isAlive(codeInfo)) {
            // The tether is held across the whole snapshot, so every field is read while the code
            // info stays tethered; the finally block releases it even when snapshotting throws.
            Object tether = CodeInfoAccess.acquireTether(codeInfo);
            try {
                return ofCodeInfo(installedCode, CodeInfoAccess.convert(codeInfo, tether), access);
            } finally {
                CodeInfoAccess.releaseTether(codeInfo, tether);
            }
        } else {
            return null;
        }
    }

    /**
     * calleeMustBe = false lets this uninterruptible method call snapshotCodeInfo, which allocates
     * on the heap and is not annotated as uninterruptible.
     */
    @Uninterruptible(reason = "Called from uninterruptible code, calls interruptible code.", calleeMustBe = false)
    private static InstalledCodeSnapshot ofCodeInfo(SubstrateInstalledCode installedCode, CodeInfo codeInfo, AuxiliaryImageObjectReplacer.Access access) {
        return snapshotCodeInfo(installedCode, codeInfo, access);
    }

    private static InstalledCodeSnapshot snapshotCodeInfo(SubstrateInstalledCode installedCode, CodeInfo codeInfo, AuxiliaryImageObjectReplacer.Access access) {
        String name = CodeInfoAccess.getName(codeInfo);
        SubstrateInstalledCode codeInfoInstalledCode = RuntimeCodeInfoAccess.getInstalledCode(codeInfo);
        // The code info must belong to the same installed code the caller passed; the method is
        // taken from that installed code, not from the code info.
        assert codeInfoInstalledCode == installedCode;
        SharedMethod method = (SharedMethod) codeInfoInstalledCode.getMethod();
        int tier = CodeInfoAccess.getTier(codeInfo);

        // Each non-movable array in the code info is turned into a Java heap array through the
        // NonmovableArrays helpers; the long reference map index below is taken as a plain value.
        byte[] stackReferenceMapEncoding = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getStackReferenceMapEncoding(codeInfo));
        byte[] codeInfoIndex = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getCodeInfoIndex(codeInfo));
        byte[] codeInfoEncodings = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getCodeInfoEncodings(codeInfo));
        byte[] frameInfoEncodings = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getFrameInfoEncodings(codeInfo));
        Object[] frameInfoObjectConstants = NonmovableArrays.heapCopyOfObjectArray(CodeInfoAccess.getFrameInfoObjectConstants(codeInfo));
        Class<?>[] frameInfoSourceClasses = NonmovableArrays.heapCopyOfObjectArray(CodeInfoAccess.getFrameInfoSourceClasses(codeInfo));
        String[] frameInfoSourceMethodNames = NonmovableArrays.heapCopyOfObjectArray(CodeInfoAccess.getFrameInfoSourceMethodNames(codeInfo));

        byte[] codeConstantsReferenceMapEncoding = NonmovableArrays.heapCopyOfByteArray(RuntimeCodeInfoAccess.getCodeConstantsReferenceMapEncoding(codeInfo));
        long codeConstantsReferenceMapIndex = RuntimeCodeInfoAccess.getCodeConstantsReferenceMapIndex(codeInfo);
        int[] deoptimizationStartOffsets = NonmovableArrays.heapCopyOfIntArray(RuntimeCodeInfoAccess.getDeoptimizationStartOffsets(codeInfo));
        byte[] deoptimizationEncodings = NonmovableArrays.heapCopyOfByteArray(RuntimeCodeInfoAccess.getDeoptimizationEncodings(codeInfo));
        Object[] deoptimizationObjectConstants = NonmovableArrays.heapCopyOfObjectArray(RuntimeCodeInfoAccess.getDeoptimizationObjectConstants(codeInfo));

        // UnsafeOffsets splits the code info's byte data into two sections plus relocation lists,
        // and registerArrays hands both sections to access so their patch sites can be visited
        // later; only the sections and the split offset are kept in the snapshot.
        UnsafeOffsets unsafeOffsets = UnsafeOffsets.fromCodeInfo(codeInfo);
        unsafeOffsets.registerArrays(access);

        return new InstalledCodeSnapshot(name, installedCode, method, tier, stackReferenceMapEncoding, codeInfoIndex, codeInfoEncodings, frameInfoEncodings,
                frameInfoObjectConstants, frameInfoSourceClasses, frameInfoSourceMethodNames, codeConstantsReferenceMapEncoding, codeConstantsReferenceMapIndex,
                deoptimizationStartOffsets, deoptimizationEncodings, deoptimizationObjectConstants, unsafeOffsets.firstSection, unsafeOffsets.splitOffset, unsafeOffsets.secondSection);
    }

    private InstalledCodeSnapshot(String name, SubstrateInstalledCode installedCode, SharedMethod method, int tier, byte[] stackReferenceMapEncoding, byte[] codeInfoIndex, byte[] codeInfoEncodings,
                    byte[] frameInfoEncodings, Object[] frameInfoObjectConstants, Class<?>[] frameInfoSourceClasses, String[] frameInfoSourceMethodNames, byte[] codeConstantsReferenceMapEncoding,
                    long codeConstantsReferenceMapIndex, int[] deoptimizationStartOffsets, byte[] deoptimizationEncodings, Object[] deoptimizationObjectConstants, byte[] codeInfoFirstSection,
                    int codeInfoSplitOffset, byte[] codeInfoSecondSection) {
        super(installedCode);
        this.name = name;
        this.method = method;
        this.tier = tier;
        this.stackReferenceMapEncoding = stackReferenceMapEncoding;
        this.codeInfoIndex = codeInfoIndex;
        this.codeInfoEncodings = codeInfoEncodings;
        this.frameInfoEncodings = frameInfoEncodings;
        this.frameInfoObjectConstants = frameInfoObjectConstants;
        this.frameInfoSourceClasses = frameInfoSourceClasses;
        this.frameInfoSourceMethodNames = frameInfoSourceMethodNames;
        this.codeConstantsReferenceMapEncoding = codeConstantsReferenceMapEncoding;
        this.codeConstantsReferenceMapIndex = codeConstantsReferenceMapIndex;
        this.deoptimizationStartOffsets = deoptimizationStartOffsets;
        this.deoptimizationEncodings = deoptimizationEncodings;
        this.deoptimizationObjectConstants = deoptimizationObjectConstants;
        this.codeInfoFirstSection = codeInfoFirstSection;
        this.codeInfoSplitOffset = codeInfoSplitOffset;
        this.codeInfoSecondSection = codeInfoSecondSection;
        // Heap object data is prepared with a new CodeInfoTether(true), separate from the tether
        // held during lookup, and is the last field set.
        this.heapObjectData = RuntimeCodeInfoAccess.prepareHeapObjectData(new CodeInfoTether(true), name, installedCode);
    }

    @Override
    boolean isCodeValid() {
        return true;
    }
}
