/*
 * Captures the metadata of one runtime-compiled method so it can be persisted into an auxiliary
 * image. fromCodeAddress finds the CodeInfo that covers a code address and tethers it so it stays
 * valid. It then passes the info through fromCodeInfo to copyFromCodeInfo, which turns each
 * encoding into an ordinary heap array and takes the code's reference data via UnsafeAccess.
 * copyFromCodeInfo also registers that data's byte arrays with the writer's object access. The
 * constructor stores these values and builds heap object data for the installed code.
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
import com.oracle.svm.core.util.UnsignedUtils;

import org.graalvm.nativeimage.c.function.CodePointer;
import org.graalvm.word.WordFactory;

/**
 * Every field is final and is set once in the private constructor.
 */
final class AuxiliaryInstalledCode extends ImageSupport {
    final String name;
    final SharedMethod method;
    final int tier;
    final byte[] stackReferenceMap;
    final byte[] codeInfoIndex;
    final byte[] codeInfoEncodings;
    final byte[] frameInfoEncodings;
    final Object[] objectConstants;
    final Class<?>[] classes;
    final String[] memberNames;
    final byte[] methodTable;
    final int methodTableFirstId;
    final String[] otherStrings;
    final byte[] codeConstantsReferenceMap;
    final long codeConstantsReferenceMapIndex;
    final int[] deoptStartOffsets;
    final byte[] deoptEncodings;
    final Object[] deoptObjectConstants;
    /**
     * These three fields are taken from UnsafeAccess: the primary bytes, the secondary bytes, and
     * relocationBoundary, which is primaryLength. Reference offsets at or past that boundary fall
     * into the secondary array.
     */
    final byte[] relocationBytes;
    final int codeEntryPointOffset;
    final int relocationBoundary;
    final byte[] relocationSecondaryBytes;
    /**
     * Built in the constructor from the name and the installed code, not read from the CodeInfo.
     */
    final Object[] heapData;

    /**
     * Must stay uninterruptible between the lookup and acquireTether, because untethered code info
     * may be freed at a safepoint. Returns null when no code info covers the address or when that
     * info is no longer alive.
     */
    @Uninterruptible(reason = "Tethering CodeInfo.")
    static AuxiliaryInstalledCode fromCodeAddress(SubstrateInstalledCode installedCode, long codeAddress, AuxiliaryImageObjectReplacer.Access access) {
        UntetheredCodeInfo untetheredInfo = CodeInfoTable.lookupCodeInfo((CodePointer)WordFactory.pointer(codeAddress));
        if (untetheredInfo.isNull() || !UntetheredCodeInfoAccess.isAlive(untetheredInfo)) {
            return null;
        }
        // Only runtime-compiled code is expected here; image code is rejected, but only when
        // assertions are on.
        assert !UntetheredCodeInfoAccess.isAOTImageCode(untetheredInfo);
        Object tether = CodeInfoAccess.acquireTether(untetheredInfo);
        try {
            CodeInfo tetheredInfo = CodeInfoAccess.convert(untetheredInfo, tether);
            return fromCodeInfo(installedCode, tetheredInfo, access);
        } finally {
            // Released in finally so the tether is dropped even if copying throws.
            CodeInfoAccess.releaseTether(untetheredInfo, tether);
        }
    }

    /**
     * Stays uninterruptible while the tether is held, yet calleeMustBe = false lets it call the
     * interruptible copying code.
     */
    @Uninterruptible(reason = "Called from uninterruptible code, calls interruptible code.", calleeMustBe = false)
    private static AuxiliaryInstalledCode fromCodeInfo(SubstrateInstalledCode installedCode, CodeInfo info, AuxiliaryImageObjectReplacer.Access access) {
        return copyFromCodeInfo(installedCode, info, access);
    }

    private static AuxiliaryInstalledCode copyFromCodeInfo(SubstrateInstalledCode installedCode, CodeInfo info, AuxiliaryImageObjectReplacer.Access access) {
        final String name = CodeInfoAccess.getName(info);
        // The installed code stored is the one read back from the CodeInfo. The assertion checks
        // that it matches the argument, so with assertions off a mismatch goes unnoticed and the
        // CodeInfo's own object is used.
        SubstrateInstalledCode sameInstalledCode = RuntimeCodeInfoAccess.getInstalledCode(info);
        assert sameInstalledCode == installedCode;
        SharedMethod method = (SharedMethod)sameInstalledCode.getMethod();
        int tier = CodeInfoAccess.getTier(info);
        byte[] stackReferenceMap = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getStackReferenceMapEncoding(info));
        byte[] codeInfoIndex = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getCodeInfoIndex(info));
        byte[] codeInfoEncodings = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getCodeInfoEncodings(info));
        byte[] frameInfoEncodings = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getFrameInfoEncodings(info));
        Object[] objectConstants = NonmovableArrays.heapCopyOfObjectArray(CodeInfoAccess.getObjectConstants(info));
        Class<?>[] classes = NonmovableArrays.heapCopyOfObjectArray(CodeInfoAccess.getClasses(info));
        String[] memberNames = NonmovableArrays.heapCopyOfObjectArray(CodeInfoAccess.getMemberNames(info));
        String[] otherStrings = NonmovableArrays.heapCopyOfObjectArray(CodeInfoAccess.getOtherStrings(info));
        byte[] methodTable = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getMethodTable(info));
        int methodTableFirstId = CodeInfoAccess.getMethodTableFirstId(info);
        byte[] codeConstantsReferenceMap = NonmovableArrays.heapCopyOfByteArray(RuntimeCodeInfoAccess.getCodeConstantsReferenceMapEncoding(info));
        long codeConstantsReferenceMapIndex = RuntimeCodeInfoAccess.getCodeConstantsReferenceMapIndex(info);
        int[] deoptStartOffsets = NonmovableArrays.heapCopyOfIntArray(RuntimeCodeInfoAccess.getDeoptimizationStartOffsets(info));
        byte[] deoptEncodings = NonmovableArrays.heapCopyOfByteArray(RuntimeCodeInfoAccess.getDeoptimizationEncodings(info));
        Object[] deoptObjectConstants = NonmovableArrays.heapCopyOfObjectArray(RuntimeCodeInfoAccess.getDeoptimizationObjectConstants(info));
        // Narrowed from an unsigned word to an int through UnsignedUtils.safeToInt.
        int codeEntryPointOffset = UnsignedUtils.safeToInt(CodeInfoAccess.getCodeEntryPointOffset(info));

        // replaceObjects registers both byte arrays with the writer, which later scans them
        // through UnsafeAccess.scanObject. The access must be an
        // AuxiliaryImageWriter.ObjectAccess, or the cast in replaceObjects fails.
        UnsafeAccess unsafeAccess = UnsafeAccess.fromCodeInfo(info);
        unsafeAccess.replaceObjects(access);
        return new AuxiliaryInstalledCode(name, sameInstalledCode, method, tier, stackReferenceMap, codeInfoIndex, codeInfoEncodings, frameInfoEncodings, objectConstants, classes,
                                          memberNames, methodTable, methodTableFirstId, otherStrings, codeConstantsReferenceMap, codeConstantsReferenceMapIndex,
                                          deoptStartOffsets, deoptEncodings, deoptObjectConstants, unsafeAccess.primaryBytes, codeEntryPointOffset,
                                          unsafeAccess.primaryLength, unsafeAccess.secondaryBytes);
    }
    private AuxiliaryInstalledCode(String name, SubstrateInstalledCode installedCode, SharedMethod method, int tier,
                                   byte[] stackReferenceMap, byte[] codeInfoIndex, byte[] codeInfoEncodings, byte[] frameInfoEncodings,
                                   Object[] objectConstants, Class<?>[] classes, String[] memberNames, byte[] methodTable, int methodTableFirstId, String[] otherStrings,
                                   byte[] codeConstantsReferenceMap, long codeConstantsReferenceMapIndex,
                                   int[] deoptStartOffsets, byte[] deoptEncodings, Object[] deoptObjectConstants,
                                   byte[] relocationBytes, int codeEntryPointOffset, int relocationBoundary, byte[] relocationSecondaryBytes) {
        super(installedCode);
        this.name = name;
        this.method = method;
        this.tier = tier;
        this.stackReferenceMap = stackReferenceMap;
        this.codeInfoIndex = codeInfoIndex;
        this.codeInfoEncodings = codeInfoEncodings;
        this.frameInfoEncodings = frameInfoEncodings;
        this.objectConstants = objectConstants;
        this.classes = classes;
        this.memberNames = memberNames;
        this.methodTable = methodTable;
        this.methodTableFirstId = methodTableFirstId;
        this.otherStrings = otherStrings;
        this.codeConstantsReferenceMap = codeConstantsReferenceMap;
        this.codeConstantsReferenceMapIndex = codeConstantsReferenceMapIndex;
        this.deoptStartOffsets = deoptStartOffsets;
        this.deoptEncodings = deoptEncodings;
        this.deoptObjectConstants = deoptObjectConstants;
        this.relocationBytes = relocationBytes;
        this.codeEntryPointOffset = codeEntryPointOffset;
        this.relocationBoundary = relocationBoundary;
        this.relocationSecondaryBytes = relocationSecondaryBytes;
        // Uses a new CodeInfoTether(true), not the tether acquired in fromCodeAddress, which is
        // released once construction returns.
        this.heapData = RuntimeCodeInfoAccess.prepareHeapObjectData(new CodeInfoTether(true), name, installedCode);
    }

    /**
     * Always true for this subclass of ImageSupport.
     */
    @Override
    boolean isPersisted() {
        return true;
    }
}
