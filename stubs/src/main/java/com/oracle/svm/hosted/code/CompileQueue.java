// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import jdk.graal.compiler.code.CompilationResult;

import com.oracle.svm.hosted.meta.HostedMethod;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.Suites;

public class CompileQueue {

    public Object getCompilationResults() {
        return null;
    }

    public static class CompileTask {

        public CompilationResult result;
    }

    public static class Policy {

        public void beforeEncode(HostedMethod hMethod, StructuredGraph graph, HighTierContext context) {
        }

        public void afterCompile() {
        }
    }

    protected void compileAll() throws InterruptedException {
    }

    protected Suites createSuitesForRegularCompile(StructuredGraph graph, Suites originalSuites) {
        return null;
    }
}
