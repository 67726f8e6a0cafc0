// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import org.graalvm.nativeimage.hosted.Feature;

public class CodeLayoutOptimizationFeature {

    protected CodeSectionLayouter createCodeSectionLayoutOptimizer() {
        return null;
    }

    public void afterCompilation(Feature.AfterCompilationAccess afterCompilationAccess) {
    }
}
