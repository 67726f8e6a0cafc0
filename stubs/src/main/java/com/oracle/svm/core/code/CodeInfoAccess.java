// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

import com.oracle.svm.core.c.NonmovableArray;

import org.graalvm.nativeimage.c.function.CodePointer;
import org.graalvm.word.UnsignedWord;

/** Access to code information, which a tether keeps alive; it exists only in a built image. */
public final class CodeInfoAccess {
    private CodeInfoAccess() {
    }

    public static Object acquireTether(UntetheredCodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static CodeInfo convert(UntetheredCodeInfo info, Object tether) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static void releaseTether(UntetheredCodeInfo info, Object tether) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    /**
     * Always null here, unlike the real getter, which reads the next layer's code info linked to
     * this one.
     */
    public static CodeInfo getNextImageCodeInfo(CodeInfo arg0) {
        return null;
    }

    /**
     * This and the next two setters store nothing here, unlike the real ones, so
     * getNextImageCodeInfo still gives null afterward.
     */
    public static void setNextImageCodeInfo(CodeInfo arg0, CodeInfoImpl arg1) {
    }

    public static void setCodeStart(CodeInfoImpl arg0, CodePointer arg1) {
    }

    public static void setCodeSize(CodeInfoImpl arg0, UnsignedWord arg1) {
    }

    /**
     * Null here; the real getter returns where the machine code starts.
     */
    public static CodePointer getCodeStart(Object arg0) {
        return null;
    }
    /**
     * These six give fixed values here, not the name, tier and encodings the real ones read from
     * the code info.
     */
    public static String getName(CodeInfo arg0) { return null; }
    public static int getTier(CodeInfo arg0) { return 0; }
    public static Object getStackReferenceMapEncoding(CodeInfo arg0) { return null; }
    public static Object getCodeInfoIndex(CodeInfo arg0) { return null; }
    public static Object getCodeInfoEncodings(CodeInfo arg0) { return null; }
    public static Object getFrameInfoEncodings(CodeInfo arg0) { return null; }

    public static void releaseTether(CodeInfo info, Object tether) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static UnsignedWord getCodeSize(CodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    /** The offset of the data section from the code start. */
    public static UnsignedWord getDataOffset(CodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static UnsignedWord getDataSize(CodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static UnsignedWord getCodeEntryPointOffset(CodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static Object getObjectConstants(CodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static Object getClasses(CodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static Object getMemberNames(CodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static Object getOtherStrings(CodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static Object getMethodTable(CodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static int getMethodTableFirstId(CodeInfo info) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static void setState(CodeInfo info, int state) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static void setEncodings(CodeInfo info, NonmovableArray<?> objectConstants, NonmovableArray<?> classes, NonmovableArray<?> memberNames, NonmovableArray<?> otherStrings,
                    NonmovableArray<?> methodTable, int methodTableFirstId) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static void setFrameInfo(CodeInfo info, NonmovableArray<?> frameInfoEncodings) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }

    public static void setCodeInfo(CodeInfo info, NonmovableArray<?> codeInfoIndex, NonmovableArray<?> codeInfoEncodings, NonmovableArray<?> stackReferenceMap) {
        throw new UnsupportedOperationException("code information exists only in a built image");
    }
}
