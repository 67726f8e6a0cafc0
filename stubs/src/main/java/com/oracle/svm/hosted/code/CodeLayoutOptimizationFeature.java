// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import org.graalvm.nativeimage.hosted.Feature;

public class CodeLayoutOptimizationFeature implements com.oracle.svm.core.feature.InternalFeature {

    /** Installs the layouter of the code section, which the code cache orders its compilations with. */
    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        org.graalvm.nativeimage.ImageSingletons.add(CodeSectionLayouter.class, createCodeSectionLayoutOptimizer());
    }

    /** The builder's own layouter: the code section keeps the order of the compilations. */
    protected CodeSectionLayouter createCodeSectionLayoutOptimizer() {
        return new CodeSectionLayouter() {
        };
    }

    public void afterCompilation(Feature.AfterCompilationAccess afterCompilationAccess) {
    }
}
