// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.substitute;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** A method whose code comes from the method of a substitution class annotated for it. */
public class SubstitutionMethod {
    private final ResolvedJavaMethod annotated;

    public SubstitutionMethod(ResolvedJavaMethod annotated) {
        this.annotated = annotated;
    }

    public ResolvedJavaMethod getAnnotated() {
        return annotated;
    }
}
