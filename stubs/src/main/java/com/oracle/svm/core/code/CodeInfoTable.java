// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

import org.graalvm.nativeimage.c.function.CodePointer;
import org.graalvm.word.ComparableWord;

/** Finds the code information of an instruction pointer; it exists only in a built image. */
public final class CodeInfoTable {
    private CodeInfoTable() {
    }

    public static UntetheredCodeInfo lookupCodeInfo(CodePointer ip) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    /** Hands the references that a frame of compiled code holds to the visitor. */
    public static boolean visitObjectReferences(org.graalvm.word.Pointer sp, CodePointer ip, CodeInfo info, com.oracle.svm.core.deopt.DeoptimizedFrame deoptimizedFrame, com.oracle.svm.core.heap.ObjectReferenceVisitor visitor) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static CodeInfo getFirstImageCodeInfo() {
        return null;
    }

    /** The code information of the image this layer builds. */
    public static ImageCodeInfo getCurrentLayerImageCodeCache() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(ImageCodeInfo.class);
    }
}
