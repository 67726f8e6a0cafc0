// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.code;

import jdk.graal.compiler.code.CompilationResult;

public class SharedCompilationResult extends CompilationResult {

    /**
     * Always 0 here, and the setter drops its value; the real class keeps the alignment that was
     * set.
     */
    public static int getCodeAlignment(CompilationResult arg0) {
        return 0;
    }

    public void setCodeAlignment(int arg0) {
    }
}
