// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;

public class RuntimeCodeInfoAccess {
    public static SubstrateInstalledCode getInstalledCode(CodeInfo arg0) { return null; }
    public static Object getCodeConstantsReferenceMapEncoding(CodeInfo arg0) { return null; }
    public static long getCodeConstantsReferenceMapIndex(CodeInfo arg0) { return 0; }
    public static Object getDeoptimizationStartOffsets(CodeInfo arg0) { return null; }
    public static Object getDeoptimizationEncodings(CodeInfo arg0) { return null; }
    public static Object getDeoptimizationObjectConstants(CodeInfo arg0) { return null; }
    public static Object[] prepareHeapObjectData(CodeInfoTether arg0, String arg1, SubstrateInstalledCode arg2) { return null; }
}
