// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import jdk.graal.compiler.code.CompilationResult;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.Suites;

public class CompileQueue {
    protected final jdk.graal.compiler.debug.DebugContext debug;
    protected final com.oracle.svm.hosted.FeatureHandler featureHandler;
    protected final HostedUniverse universe;
    protected final com.oracle.svm.core.graal.meta.RuntimeConfiguration runtimeConfig;
    protected final Boolean parseOnce;
    protected final java.util.List<Policy> policies;

    public CompileQueue() {
        this(null, null, null, null, Boolean.TRUE, java.util.List.of());
    }

    public CompileQueue(jdk.graal.compiler.debug.DebugContext debug, com.oracle.svm.hosted.FeatureHandler featureHandler, HostedUniverse universe,
                    com.oracle.svm.core.graal.meta.RuntimeConfiguration runtimeConfig, Boolean parseOnce, java.util.List<Policy> policies) {
        this.debug = debug;
        this.featureHandler = featureHandler;
        this.universe = universe;
        this.runtimeConfig = runtimeConfig;
        this.parseOnce = parseOnce;
        this.policies = policies;
    }

    /** The suites of regular compilations; the builder's configuration fills their tiers. */
    protected Suites createRegularSuites() {
        return new Suites(new jdk.graal.compiler.phases.PhaseSuite<>(), new jdk.graal.compiler.phases.PhaseSuite<>(), new jdk.graal.compiler.phases.PhaseSuite<>());
    }

    /** The phases that run on each graph right after it is parsed: a canonicalization. */
    protected jdk.graal.compiler.phases.PhaseSuite<HighTierContext> afterParseCanonicalization() {
        jdk.graal.compiler.phases.PhaseSuite<HighTierContext> afterParse = new jdk.graal.compiler.phases.PhaseSuite<>();
        afterParse.appendPhase(jdk.graal.compiler.phases.common.CanonicalizerPhase.create());
        return afterParse;
    }

    /** The options of the method's compilation: those of its debug context. */
    protected jdk.graal.compiler.options.OptionValues getCustomizedOptions(HostedMethod method, jdk.graal.compiler.debug.DebugContext methodDebug) {
        return methodDebug.getOptions();
    }

    /** The optimistic optimizations of hosted compilations: all of them. */
    public static jdk.graal.compiler.phases.OptimisticOptimizations getOptimisticOpts() {
        return jdk.graal.compiler.phases.OptimisticOptimizations.ALL;
    }

    protected final java.util.Map<HostedMethod, jdk.graal.compiler.code.CompilationResult> compilations = new java.util.concurrent.ConcurrentHashMap<>();

    /** The result of each compiled method. */
    public java.util.Map<HostedMethod, jdk.graal.compiler.code.CompilationResult> getCompilationResults() {
        return compilations;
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

    /** Compiled because a compiled method may reach it through a virtual call. */
    public static class VirtualCallReason extends CompileReason {
        private final HostedMethod caller;
        private final HostedMethod callTarget;

        public VirtualCallReason(HostedMethod caller, HostedMethod callTarget, CompileReason prior) {
            super(prior);
            this.caller = caller;
            this.callTarget = callTarget;
        }

        @Override
        public String toString() {
            return "virtual call of " + callTarget + " from " + caller;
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
        /** Called after a method is compiled, with its graph. */
        public void afterMethodCompile(HostedMethod method, StructuredGraph graph) {
        }
}

    /** Schedules the method for compilation, once, for the given reason. */
    protected void ensureCompiled(HostedMethod method, CompileReason reason) {
    }

    /** Schedules the methods that the compiled method calls directly. */
    protected void ensureCalleesCompiled(HostedMethod method, CompileReason reason, CompilationResult result) {
    }

    /**
     * Compiles nothing in this stub; the builder's compiles the queued methods.
     */
    protected void compileAll() throws InterruptedException {
    }

    /**
     * Gives null in this stub; the builder's returns the suites for the graph.
     */
    protected Suites createSuitesForRegularCompile(StructuredGraph graph, Suites originalSuites) {
        return null;
    }

    /** Schedules the methods whose references the compiled method holds as constants. */
    protected void ensureCompiledForMethodRefConstants(HostedMethod method, CompileReason reason, CompilationResult result) {
    }

    /** Runs the task, and the compilations it schedules; the stand-in runs them on this thread. */
    protected void runOnExecutor(Runnable task) throws InterruptedException {
        task.run();
    }

    private Suites regularSuites;

    /** Creates the suites of regular compilations and lets the subclass adjust them. */
    protected void createSuites() {
        regularSuites = createRegularSuites();
        modifyRegularSuites(regularSuites);
    }

    protected Suites getRegularSuites() {
        return regularSuites;
    }

    protected void modifyRegularSuites(Suites suites) {
    }
}
