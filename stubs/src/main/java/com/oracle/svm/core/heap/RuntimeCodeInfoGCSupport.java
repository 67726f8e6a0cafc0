// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

import com.oracle.svm.core.code.CodeInfo;

/** Tells the collector about the object references that runtime-compiled code holds. */
public abstract class RuntimeCodeInfoGCSupport {
    public abstract void registerObjectFields(CodeInfo codeInfo);

    public abstract void registerCodeConstants(CodeInfo codeInfo);

    public abstract void registerFrameMetadata(CodeInfo codeInfo);

    public abstract void registerDeoptMetadata(CodeInfo codeInfo);
}
