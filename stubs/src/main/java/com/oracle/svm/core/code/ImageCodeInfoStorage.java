// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

public class ImageCodeInfoStorage {
    /** The code information this storage holds. */
    private final CodeInfoImpl codeInfo = new CodeInfoImpl();

    public CodeInfoImpl getCodeInfo() {
        return codeInfo;
    }
}
