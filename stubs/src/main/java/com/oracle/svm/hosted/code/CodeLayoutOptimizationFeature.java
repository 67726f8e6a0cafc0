// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import org.graalvm.nativeimage.hosted.Feature;

public class CodeLayoutOptimizationFeature implements com.oracle.svm.core.feature.InternalFeature {

    protected CodeSectionLayouter createCodeSectionLayoutOptimizer() {
        return null;
    }

    public void afterCompilation(Feature.AfterCompilationAccess afterCompilationAccess) {
    }
}
