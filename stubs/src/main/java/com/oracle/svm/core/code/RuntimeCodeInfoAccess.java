// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

import com.oracle.svm.core.c.NonmovableArray;
import com.oracle.svm.core.deopt.SubstrateInstalledCode;

import org.graalvm.word.Pointer;

/**
 * Reads and writes the code information of run-time compiled methods. In this stub, the methods
 * that return a value give null or 0 without reading their arguments, and the others throw,
 * whereas the builder's class reads and fills in the fields of the code information.
 */
public class RuntimeCodeInfoAccess {
    public static SubstrateInstalledCode getInstalledCode(CodeInfo arg0) { return null; }
    public static NonmovableArray<Byte> getCodeConstantsReferenceMapEncoding(CodeInfo arg0) { return null; }
    public static long getCodeConstantsReferenceMapIndex(CodeInfo arg0) { return 0; }
    public static Object getDeoptimizationStartOffsets(CodeInfo arg0) { return null; }
    public static Object getDeoptimizationEncodings(CodeInfo arg0) { return null; }
    public static Object getDeoptimizationObjectConstants(CodeInfo arg0) { return null; }
    public static Object[] prepareHeapObjectData(CodeInfoTether arg0, String arg1, SubstrateInstalledCode arg2) { return null; }

    /** New code information for a method, holding the given objects of the image heap. */
    public static CodeInfo allocateMethodInfo(NonmovableArray<?> objectData) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static void initialize(CodeInfo info, Pointer codeStart, int entryPointOffset, int codeSize, int dataOffset, int dataSize, int codeAndDataMemorySize, int tier,
                    NonmovableArray<?> codeObserverHandles, boolean allObjectsAreInImageHeap) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static void setCodeObjectConstantsInfo(CodeInfo info, NonmovableArray<?> referenceMapEncoding, long referenceMapIndex) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static void setDeoptimizationMetadata(CodeInfo info, NonmovableArray<?> startOffsets, NonmovableArray<?> encodings, NonmovableArray<?> objectConstants) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    /** Fails unless every object that the code information refers to lies in the image heap. */
    public static void guaranteeAllObjectsInImageHeap(CodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }
}
