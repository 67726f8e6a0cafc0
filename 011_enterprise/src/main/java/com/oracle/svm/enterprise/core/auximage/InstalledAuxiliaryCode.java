/*
 * Takes a snapshot of the metadata of one runtime-compiled method as ordinary Java heap objects.
 * fromCodeAddress looks up the code info that covers an address and returns null if there is none
 * or it is no longer alive. Otherwise it holds a tether while createFromCodeInfo copies each
 * non-movable encoding array into a heap array and runs a reference walker, which supplies the
 * reference map, code size and data bytes. getAlignedSize then reports how much memory the code
 * and data need after rounding to the commit granularity.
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
import com.oracle.svm.core.os.CommittedMemoryProvider;
import com.oracle.svm.core.util.UnsignedUtils;

import jdk.graal.compiler.word.Word;

import org.graalvm.nativeimage.c.function.CodePointer;
import org.graalvm.word.UnsignedWord;

final class InstalledAuxiliaryCode extends AuxiliaryCodeHandle {
    final String name;
    final SharedMethod method;

    final int tier;

    final byte[] stackReferenceMapEncoding;

    final byte[] codeInfoIndex;
    final byte[] codeInfoEncodings;
    final byte[] frameInfoEncodings;
    final Object[] objectConstants;
    final Class<?>[] classes;
    final String[] memberNames;
    final byte[] methodTable;
    final int methodTableFirstId;
    final String[] otherStrings;

    final byte[] codeConstantsReferenceMapEncoding;
    final long codeConstantsReferenceMapIndex;
    final int[] deoptimizationStartOffsets;
    final byte[] deoptimizationEncodings;
    final Object[] deoptimizationObjectConstants;

    final byte[] referenceMap;

    /**
     * codeSize and dataBytes come from the reference walker, and their sum is what getAlignedSize
     * rounds up.
     */
    final int codeEntryPointOffset;
    final int codeSize;
    final byte[] dataBytes;

    /**
     * Built in the constructor instead of being copied from the code info.
     */
    final Object[] heapData;

    /**
     * Runs without safepoints, so the code info found by the lookup cannot go away between the
     * alive check and the moment the tether is acquired.
     */
    @Uninterruptible(reason = "Tethering CodeInfo.")
    static InstalledAuxiliaryCode fromCodeAddress(SubstrateInstalledCode code, long address, AuxiliaryImageObjectReplacer.Access replacementsAccess) {
        UntetheredCodeInfo untetheredInfo = CodeInfoTable.lookupCodeInfo((CodePointer) Word.pointer(address));
        // A null lookup means the address lies in no known code, and a dead entry has been
        // invalidated. In both cases no snapshot is made and the caller receives null.
        if (untetheredInfo.isNull() || !UntetheredCodeInfoAccess.isAlive(untetheredInfo)) {
            return null;
        }
        // The RuntimeCodeInfoAccess reads below are for runtime code info, so image code is
        // rejected when assertions are enabled.
        assert !UntetheredCodeInfoAccess.isAOTImageCode(untetheredInfo);

        // The tether keeps the code info alive while it is copied. The finally block releases it
        // even if copying throws.
        Object tether = CodeInfoAccess.acquireTether(untetheredInfo);
        try {
            CodeInfo codeInfo = CodeInfoAccess.convert(untetheredInfo, tether);
            return fromCodeInfo(code, codeInfo, replacementsAccess);
        } finally {
            CodeInfoAccess.releaseTether(untetheredInfo, tether);
        }
    }

    /**
     * calleeMustBe = false lets this uninterruptible bridge call createFromCodeInfo, which
     * allocates heap arrays, from inside the tethered section.
     */
    @Uninterruptible(reason = "Called from uninterruptible code, calls interruptible code.", calleeMustBe = false)
    private static InstalledAuxiliaryCode fromCodeInfo(SubstrateInstalledCode code, CodeInfo untetheredInfo, AuxiliaryImageObjectReplacer.Access replacementsAccess) {
        return createFromCodeInfo(code, untetheredInfo, replacementsAccess);
    }

    private static InstalledAuxiliaryCode createFromCodeInfo(SubstrateInstalledCode code, CodeInfo untetheredInfo, AuxiliaryImageObjectReplacer.Access replacementAccess) {
        String name = CodeInfoAccess.getName(untetheredInfo);
        SubstrateInstalledCode installedCode = RuntimeCodeInfoAccess.getInstalledCode(untetheredInfo);
        // The code info must belong to the same installed code the caller passed in, and this
        // assertion checks that.
        assert installedCode == code;
        SharedMethod method = (SharedMethod) installedCode.getMethod();
        int tier = CodeInfoAccess.getTier(untetheredInfo);

        // Each encoding is copied from non-movable memory into a regular heap array. The snapshot
        // therefore keeps its own data after the tether is released.
        byte[] stackReferenceMapEncoding = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getStackReferenceMapEncoding(untetheredInfo));
        byte[] codeInfoIndex = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getCodeInfoIndex(untetheredInfo));
        byte[] codeInfoEncodings = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getCodeInfoEncodings(untetheredInfo));
        byte[] frameInfoEncodings = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getFrameInfoEncodings(untetheredInfo));
        Object[] objectConstants = NonmovableArrays.heapCopyOfObjectArray(CodeInfoAccess.getObjectConstants(untetheredInfo));
        Class<?>[] classes = NonmovableArrays.heapCopyOfObjectArray(CodeInfoAccess.getClasses(untetheredInfo));
        String[] memberNames = NonmovableArrays.heapCopyOfObjectArray(CodeInfoAccess.getMemberNames(untetheredInfo));
        String[] otherStrings = NonmovableArrays.heapCopyOfObjectArray(CodeInfoAccess.getOtherStrings(untetheredInfo));
        byte[] methodTable = NonmovableArrays.heapCopyOfByteArray(CodeInfoAccess.getMethodTable(untetheredInfo));
        // The method table is decoded relative to this first id, so the two values are kept
        // together.
        int methodTableFirstId = CodeInfoAccess.getMethodTableFirstId(untetheredInfo);

        byte[] codeConstantsReferenceMapEncoding = NonmovableArrays.heapCopyOfByteArray(RuntimeCodeInfoAccess.getCodeConstantsReferenceMapEncoding(untetheredInfo));
        long codeConstantsReferenceMapIndex = RuntimeCodeInfoAccess.getCodeConstantsReferenceMapIndex(untetheredInfo);
        int[] deoptimizationStartOffsets = NonmovableArrays.heapCopyOfIntArray(RuntimeCodeInfoAccess.getDeoptimizationStartOffsets(untetheredInfo));
        byte[] deoptimizationEncodings = NonmovableArrays.heapCopyOfByteArray(RuntimeCodeInfoAccess.getDeoptimizationEncodings(untetheredInfo));
        Object[] deoptimizationObjectConstants = NonmovableArrays.heapCopyOfObjectArray(RuntimeCodeInfoAccess.getDeoptimizationObjectConstants(untetheredInfo));

        // safeToInt expects the unsigned offset to fit in an int.
        int codeEntryPointOffset = UnsignedUtils.safeToInt(CodeInfoAccess.getCodeEntryPointOffset(untetheredInfo));

        // Walks the code info with the given replacement access. Afterwards the walker's
        // referenceMap, codeSize and dataBytes fields hold the values that are passed to the
        // constructor.
        RuntimeCodeReferenceWalker walker = RuntimeCodeReferenceWalker.forCodeInfo(untetheredInfo);
        walker.apply(replacementAccess);

        return new InstalledAuxiliaryCode(name, installedCode, method, tier,
                stackReferenceMapEncoding, codeInfoIndex, codeInfoEncodings, frameInfoEncodings, objectConstants, classes, memberNames, methodTable, methodTableFirstId, otherStrings,
                codeConstantsReferenceMapEncoding, codeConstantsReferenceMapIndex, deoptimizationStartOffsets, deoptimizationEncodings, deoptimizationObjectConstants,
                walker.referenceMap, codeEntryPointOffset, walker.codeSize, walker.dataBytes);
    }

    private InstalledAuxiliaryCode(String name, SubstrateInstalledCode code, SharedMethod method, int tier,
                    byte[] stackReferenceMapEncoding,
                    byte[] codeInfoIndex, byte[] codeInfoEncodings, byte[] frameInfoEncodings, Object[] objectConstants, Class<?>[] classes, String[] memberNames, byte[] methodTable, int methodTableFirstId, String[] otherStrings,
                    byte[] codeConstantsReferenceMapEncoding, long codeConstantsReferenceMapIndex, int[] deoptimizationStartOffsets, byte[] deoptimizationEncodings, Object[] deoptimizationObjectConstants,
                    byte[] referenceMap, int codeEntryPointOffset, int codeSize, byte[] dataBytes) {
        super(code);
        this.name = name;
        this.method = method;
        this.tier = tier;

        this.stackReferenceMapEncoding = stackReferenceMapEncoding;

        this.codeInfoIndex = codeInfoIndex;
        this.codeInfoEncodings = codeInfoEncodings;
        this.frameInfoEncodings = frameInfoEncodings;
        this.objectConstants = objectConstants;
        this.classes = classes;
        this.memberNames = memberNames;
        this.methodTable = methodTable;
        this.methodTableFirstId = methodTableFirstId;
        this.otherStrings = otherStrings;

        this.codeConstantsReferenceMapEncoding = codeConstantsReferenceMapEncoding;
        this.codeConstantsReferenceMapIndex = codeConstantsReferenceMapIndex;
        this.deoptimizationStartOffsets = deoptimizationStartOffsets;
        this.deoptimizationEncodings = deoptimizationEncodings;
        this.deoptimizationObjectConstants = deoptimizationObjectConstants;

        this.referenceMap = referenceMap;

        this.codeEntryPointOffset = codeEntryPointOffset;
        this.codeSize = codeSize;
        this.dataBytes = dataBytes;

        // Uses a new CodeInfoTether together with the name and installed code, not the tether that
        // fromCodeAddress holds during copying.
        this.heapData = RuntimeCodeInfoAccess.prepareHeapObjectData(new CodeInfoTether(true), name, code);
    }

    /**
     * Always true, because the constructor is private and is reached only through fromCodeAddress,
     * after its alive check has passed.
     */
    @Override
    boolean isValid() {
        return true;
    }

    /**
     * Rounds the code size plus the data length up to the commit granularity. For example, 5000
     * code bytes and 200 data bytes with a granularity of 4096 give 5200, which rounds up to 8192.
     */
    int getAlignedSize() {
        UnsignedWord granularity = CommittedMemoryProvider.get().getGranularity();
        return UnsignedUtils.safeToInt(UnsignedUtils.roundUp(Word.unsigned(codeSize + dataBytes.length), granularity));
    }
}
