// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import jdk.graal.compiler.code.CompilationResult;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;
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

    /** Why a method is compiled: a chain back to the reason its first caller was compiled. */
    public abstract static class CompileReason {
        private final CompileReason prior;

        public CompileReason(CompileReason prior) {
            this.prior = prior;
        }
    }

    /** Compiled because a compiled method calls it directly. */
    public static class DirectCallReason extends CompileReason {
        private final HostedMethod caller;

        public DirectCallReason(HostedMethod caller, CompileReason prior) {
            super(prior);
            this.caller = caller;
        }

        @Override
        public String toString() {
            return "direct call from " + caller;
        }
    }

    public static class Policy {
        /** The universe of the methods the policy decides on. */
        protected HostedUniverse universe;

        public Policy() {
        }

        public Policy(HostedUniverse universe) {
            this.universe = universe;
        }

        public void beforeEncode(HostedMethod hMethod, StructuredGraph graph, HighTierContext context) {
        }

        public void afterCompile() {
        }
    }

    /** Schedules the method for compilation, once, for the given reason. */
    protected void ensureCompiled(HostedMethod method, CompileReason reason) {
    }

    /** Schedules the methods that the compiled method calls directly. */
    protected void ensureCalleesCompiled(HostedMethod method, CompileReason reason, CompilationResult result) {
    }

    protected void compileAll() throws InterruptedException {
    }

    protected Suites createSuitesForRegularCompile(StructuredGraph graph, Suites originalSuites) {
        return null;
    }
}
