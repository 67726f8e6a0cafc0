// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import com.oracle.svm.hosted.meta.HostedMethod;
import java.util.List;
import java.util.Map;
import jdk.graal.compiler.code.CompilationResult;

public interface CodeSectionLayouter {

    /** The methods in the order their code goes into the code section: here, that of the compilations. */
    default List<HostedMethod> layout(Map<HostedMethod, CompilationResult> compilations) {
        return new java.util.ArrayList<>(compilations.keySet());
    }
}
