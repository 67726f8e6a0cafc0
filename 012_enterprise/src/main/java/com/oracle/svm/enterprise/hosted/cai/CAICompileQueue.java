/*
 * Compiles the image in a hot pass followed by a deferred pass, guided by a prefix tree of
 * profiled calling contexts. The hot pass starts at the tree's entry points and follows each
 * direct call whose child context is hot, compiling it at once with a HotCallerReason. Every other
 * compile request met during that pass is stored in deferredReasons and replayed later. The
 * hotContexts map (method to tree node) is shared with the phases installed into the high and low
 * tiers, which read it through hotContexts::get. compileAll fixes the order: hot phases and
 * routing first, then entry points, then cold suites, then deferred requests, then the
 * superclass's remaining work.
 */
package com.oracle.svm.enterprise.hosted.cai;

import com.oracle.graal.compiler.enterprise.EnterpriseHighTier;
import com.oracle.graal.duplication.phases.PullThroughPhiPhase;
import com.oracle.graal.duplication.phases.simulation.DuplicationSimulationOptions;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.core.AuxiliaryImageOptions;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree.PrefixTreeNode;
import com.oracle.svm.enterprise.hosted.code.EnterpriseCompileQueue;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeCountPhase;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeInfoPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.BeforeHotCallerCompilationPhase;
import com.oracle.svm.enterprise.hosted.phases.HotMethodDuplicationPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.HotContextLookup;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.NativeImageGenerator;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.hosted.pltgot.PLTGOTOptions;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.loop.DefaultLoopPolicies;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.HighTierLoweringPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.code.site.Call;
import jdk.vm.ci.code.site.Infopoint;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.nativeimage.ImageSingletons;

public final class CAICompileQueue extends EnterpriseCompileQueue {

    /**
     * Format passed to AnalysisMethod.format for log lines; in the JVMCI format syntax it prints
     * the fully qualified holder name and the method name.
     */
    private static final String METHOD_FORMAT = "%H.%n";
    private static final String SCOPE_NAME = "CAICompileQueue";

    /**
     * Built from the PGO profiles. Its entry points seed the hot pass, and any method it contains
     * is excluded from cold treatment by isColdMethod.
     */
    private final PrefixTree prefixTree;

    /**
     * Concurrent because callee processing runs on the executor. addHotRoot asserts that each
     * entry point is registered once; handleDirectCall uses put, so a later hot context replaces
     * an earlier one for the same callee.
     */
    private final ConcurrentMap<HostedMethod, PrefixTreeNode> hotContexts = new ConcurrentHashMap<>();
    private final PGOProfilesLookup profilesLookup;
    /**
     * One set per method, created with ConcurrentHashMap.newKeySet, so concurrent tasks can add to
     * it and reasons that are equal by equals are stored once.
     */
    private final Map<HostedMethod, Set<CompileReason>> deferredReasons = new ConcurrentHashMap<>();

    private final DebugContext debugContext;
    /**
     * Read once at construction; the same threshold goes to PrefixTreeNode.isHot and to
     * HotMethodDuplicationPhase, so both agree on what counts as hot.
     */
    private final double hotContextsRatio;

    /**
     * True from enableHotMode until createColdSuites. While it is set, ensureCompiled sends
     * requests through routeCompile instead of compiling them directly.
     */
    private boolean collectingReasons;

    private final boolean coldCodeEnabled;
    /**
     * Stays null until createColdSuites runs. isColdCandidate returns false while it is null, so
     * no method gets cold options or cold suites during the hot pass.
     */
    private Suites coldSuites;

    public CAICompileQueue(DebugContext debugContext, FeatureHandler featureHandler, HostedUniverse hUniverse, RuntimeConfiguration runtime, Boolean deoptimizeAll,
                           PGOProfilesLookup profilesLookup, List<Policy> policies, boolean coldCodeEnabled) {
        super(debugContext, featureHandler, hUniverse, runtime, deoptimizeAll, policies);
        this.coldCodeEnabled = coldCodeEnabled;
        this.profilesLookup = profilesLookup;
        this.prefixTree = new PrefixTree(profilesLookup);
        this.debugContext = debugContext;
        this.hotContextsRatio = CAIOptions.CAIHotContextsRatio.getValue(debugContext.getOptions());
        // Publishes the tree under the PrefixTree key so that other components can look it up
        // through ImageSingletons.
        ImageSingletons.add(PrefixTree.class, prefixTree);
        logEntryPoints();
    }

    /**
     * Output appears only when debug logging is enabled for the CAICompileQueue scope. An empty
     * tree produces a single notice instead of an empty list.
     */
    private void logEntryPoints() {
        try (DebugContext.Scope s = debugContext.scope(SCOPE_NAME)) {
            if (prefixTree.getEntryPoints().isEmpty()) {
                debugContext.log("[%s] No entry points in prefix tree.%n", SCOPE_NAME);
            }
            for (AnalysisMethod analysisEntryPoint : prefixTree.getEntryPoints().keySet()) {
                debugContext.log("[%s] Prefix Tree Entry Point: %s.%n", SCOPE_NAME, analysisEntryPoint.format(METHOD_FORMAT));
            }
        }
    }

    @Override
    protected OptionValues getCustomizedOptions(HostedMethod method, DebugContext debug) {
        OptionValues options = super.getCustomizedOptions(method, debug);
        // The cold check runs first, so a cold candidate gets cold options even if it is also in
        // hotContexts.
        if (isColdCandidate(method, debug.getOptions())) {
            return withColdOptions(options);
        }
        if (!hotContexts.containsKey(method)) {
            return options;
        }
        // The base options are copied into a fresh map so the shared OptionValues stays unchanged.
        // When CAIHotCodeOptimizations is off, the result has the same contents as the base
        // options.
        UnmodifiableEconomicMap<OptionKey<?>, Object> original = options.getMap();
        EconomicMap<OptionKey<?>, Object> cloned = OptionValues.newOptionMap();
        cloned.putAll(original);
        if (CAIOptions.CAIHotCodeOptimizations.getValue(options)) {
            /* optimize hot code */
            cloned.put(PriorityInliningPhase.Options.BaseTargetSpending, CAIOptions.HotCompilationBaseTargetSpending.getValue());
            cloned.put(PriorityInliningPhase.Options.CompilerNodePenaltyCoefficient, CAIOptions.HotCompilationCompilerNodePenaltyCoefficient.getValue());
            cloned.put(PriorityInliningPhase.Options.CutoffCodeSizePenaltyCoefficient, CAIOptions.HotCompilationCutoffCodeSizePenaltyCoefficient.getValue());
            cloned.put(PriorityInliningPhase.Options.ExpansionInertiaBaseValue, CAIOptions.HotCompilationExpansionInertiaBaseValue.getValue());
            cloned.put(PriorityInliningPhase.Options.LargeChildrenCountPenaltyCoefficient, CAIOptions.HotCompilationLargeChildrenCountPenaltyCoefficient.getValue());
            cloned.put(PriorityInliningPhase.Options.MaxPolymorphicDispatches, CAIOptions.HotCompilationMaxPolymorphicDispatches.getValue());
            cloned.put(PriorityInliningPhase.Options.MinPolymorphicDispatchProbability, CAIOptions.HotCompilationMinPolymorphicDispatchProbability.getValue());
            cloned.put(PriorityInliningPhase.Options.RelativeBenefitInliningCoefficient, CAIOptions.HotCompilationRelativeBenefitInliningCoefficient.getValue());
            cloned.put(PriorityInliningPhase.Options.SmallRootIrPenaltyCoefficient, CAIOptions.HotCompilationSmallRootIrPenaltyCoefficient.getValue());
            cloned.put(PriorityInliningPhase.Options.TypicalGraphSize, CAIOptions.HotCompilationTypicalGraphSize.getValue());
            cloned.put(PriorityInliningPhase.Options.TypicalGraphSizeInvokeBonus, CAIOptions.HotCompilationTypicalGraphSizeInvokeBonus.getValue());
            // Besides the inliner settings above, hot methods get a higher optimization level,
            // larger duplication budgets and more permissive loop unswitching.
            cloned.put(EnterpriseHighTier.Options.OptimizationLevel, 4);
            cloned.put(DuplicationSimulationOptions.DuplicationBudgetFactor, 2.0);
            cloned.put(PullThroughPhiPhase.Options.SizeIncreaseFactor, 2.0);
            cloned.put(GraalOptions.LoopMaxUnswitch, 4);
            cloned.put(DefaultLoopPolicies.Options.LoopUnswitchMaxIncrease, 4000);
            cloned.put(DefaultLoopPolicies.Options.LoopUnswitchTrivial, 40);
            cloned.put(DefaultLoopPolicies.Options.LoopUnswitchFrequencyBoost, 40.0);
            cloned.put(DefaultLoopPolicies.Options.DefaultLoopFrequency, 1000.0);
            cloned.put(DefaultLoopPolicies.Options.DefaultUnswitchFactor, 0.9);
        }
        return new OptionValues(cloned);
    }

    @Override
    protected void compileAll() throws InterruptedException {
        // Hot mode must come first so the hot phases and the request routing are in place before
        // entry points compile. Cold suites must exist before the deferred replay, because
        // isColdCandidate is false until coldSuites is set.
        enableHotMode();
        runOnExecutor(this::compileEntryPoints);
        createColdSuites();
        runOnExecutor(this::compileDeferred);
        super.compileAll();
    }

    private void recordReason(HostedMethod method, CompileReason reason) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so two tasks recording reasons for the
        // same method end up adding to the same set.
        deferredReasons.computeIfAbsent(method, k -> ConcurrentHashMap.newKeySet()).add(reason);
    }

    @Override
    protected void ensureCompiled(HostedMethod method, CompileReason reason) {
        if (collectingReasons) {
            // During the hot pass, only HotCallerReason requests compile immediately; every other
            // reason is held until compileDeferred.
            routeCompile(method, reason);
        } else {
            super.ensureCompiled(method, reason);
        }
    }

    private void routeCompile(HostedMethod method, CompileReason reason) {
        if (reason instanceof HotCallerReason) {
            // Policies hear about the hot caller before its compile is queued.
            notifyHotCaller(method);
            super.ensureCompiled(method, reason);
        } else {
            recordReason(method, reason);
        }
    }

    /**
     * Policy hook for the three ways a method can be compiled here: as a hot caller, with the
     * regular suites, or with the cold suites.
     */
    public abstract static class HotCompilePolicy extends Policy {
        public HotCompilePolicy(HostedUniverse universe) {
            super(universe);
        }

        public abstract void onHotCaller(HostedMethod method);

        public abstract void onRegularCompile(HostedMethod method);

        public abstract void onColdCompile(HostedMethod method);
    }

    private void notifyHotCaller(HostedMethod method) {
        for (Policy policy : policies) {
            if (policy instanceof HotCompilePolicy hot) {
                hot.onHotCaller(method);
            }
        }
    }

    @Override
    protected void ensureCalleesCompiled(HostedMethod method, CompileReason reason, CompilationResult result) {
        // Only hot callers walk their calls against the prefix tree; all other compiles use the
        // superclass's callee handling.
        if (reason instanceof HotCallerReason) {
            processCallees(method, reason, result);
        } else {
            super.ensureCalleesCompiled(method, reason, result);
        }
    }

    private void processCallees(HostedMethod method, CompileReason reason, CompilationResult result) {
        // The options are recomputed for the method so the recorder sees the same hot settings as
        // its compile. The recorder is finished only after all calls and method constants have
        // been handled.
        InliningRecorder inlineRecorder = InliningRecorder.create(method, getCustomizedOptions(method, debugContext));
        visitCalls(method, reason, result, inlineRecorder);
        ensureCompiledForMethodConstants(method, reason, result);
        inlineRecorder.finish();
    }

    private void visitCalls(HostedMethod method, CompileReason reason, CompilationResult result,
                            InliningRecorder inlineRecorder) {
        forEachCall(result, call -> {
            // A call without debug info yields a null position, which is then used both as the
            // tree lookup key and as the recorder key.
            BytecodePosition bci = call.debugInfo != null ? call.debugInfo.getBytecodePosition() : null;
            HostedMethod callee = (HostedMethod) call.target;
            // Direct and dynamically resolved calls have one known target, so they can follow a
            // prefix-tree child. A virtual call instead defers every implementation with a
            // VirtualCallReason and never starts a hot context.
            if (call.direct || isDynamicallyResolvedCall(result, call)) {
                handleDirectCall(method, reason, bci, callee, inlineRecorder);
            } else if (callee != null && callee.getImplementations() != null) {
                inlineRecorder.recordVirtualCall(bci, callee);
                for (HostedMethod impl : callee.getImplementations()) {
                    recordReason(impl, new VirtualCallReason(method, callee, reason));
                }
            }
        });
    }

    private static void forEachCall(CompilationResult result, Consumer<Call> consumer) {
        for (Infopoint infopoint : result.getInfopoints()) {
            if (infopoint instanceof Call) {
                consumer.accept((Call) infopoint);
            }
        }
    }

    private void handleDirectCall(HostedMethod method, CompileReason reason, BytecodePosition bci,
                                  HostedMethod callee, InliningRecorder inlineRecorder) {
        // hotContexts.get(method) is non-null here because every HotCallerReason compile first
        // registers its method, either in addHotRoot or in the put below.
        PrefixTreeNode ctx = hotContexts.get(method).getChild(bci, callee);
        // A call is hot only if a child context exists for this position and callee, its method
        // matches the callee, and it passes the hotness ratio. Otherwise the callee is deferred as
        // a direct call, and it is marked as a cold root if a child exists.
        if (ctx != null && matchesContext(callee, ctx) && ctx.isHot(hotContextsRatio)) {
            inlineRecorder.recordHotCall(bci, callee);
            ctx.markRoot(callee, PrefixTree.RootKind.HOT_ROOT);
            // The context is registered before the compile request, so the callee's own callee
            // processing and the installed phases can find it.
            hotContexts.put(callee, ctx);
            ensureCompiled(callee, new HotCallerReason());
        } else {
            recordReason(callee, new DirectCallReason(method, reason));
            inlineRecorder.recordColdCall(bci, callee);
            if (ctx != null) {
                ctx.markRoot(callee, PrefixTree.RootKind.COLD_ROOT);
            }
        }
    }

    private static boolean matchesContext(HostedMethod callee, PrefixTreeNode ctx) {
        // A mismatch between the callee and the tree node is logged and the call is treated as
        // cold.
        boolean match = callee.wrapped.equals(ctx.getMethod());
        if (!match) {
            DebugContext.forCurrentThread().log("[CAICompileQueue] Callee context does not match callee.");
        }
        return match;
    }

    private void compileEntryPoints() {
        for (var entry : prefixTree.getEntryPoints().entrySet()) {
            // Tree entry points are analysis methods; the universe maps each one to the hosted
            // method that gets compiled.
            HostedMethod hostedMethod = universe.lookup(entry.getKey());
            PrefixTreeNode root = entry.getValue();
            addHotRoot(hostedMethod, root);
        }
    }

    private void compileDeferred() {
        deferredReasons.forEach((method, reasons) -> {
            for (CompileReason reason : reasons) {
                // Calls the superclass directly so requests are not routed back into
                // deferredReasons. By now collectingReasons is false, so requests made during the
                // replay also go straight to the superclass.
                super.ensureCompiled(method, reason);
            }
        });
        // Cleared after the replay so a later call finds nothing to compile again.
        deferredReasons.clear();
    }

    private void enableHotMode() {
        collectingReasons = true;
        installHotPhases();
    }

    /**
     * Prefers the call-edge count phase, falls back to the call-edge info phase, and returns null
     * when the suite has neither.
     */
    private static ListIterator<BasePhase<? super LowTierContext>> findCallEdgePhase(PhaseSuite<LowTierContext> suite) {
        ListIterator<BasePhase<? super LowTierContext>> callEdgeIterator = suite.findPhase(CalculateCallEdgeCountPhase.class);
        if (callEdgeIterator != null) {
            return callEdgeIterator;
        }
        callEdgeIterator = suite.findPhase(CalculateCallEdgeInfoPhase.class);
        return callEdgeIterator;
    }

    private void installHotPhases() {
        PhaseSuite<HighTierContext> highTier = getRegularSuites().getHighTier();
        ListIterator<BasePhase<? super HighTierContext>> inliningPhaseIterator = highTier.findPhase(SubstratePriorityInliningPhase.class);
        // previous() steps back onto the phase just found, so the remove and add that follow
        // replace it in place with a wrapper that can see hot contexts.
        SubstratePriorityInliningPhase oldPriorityInliningPhase = (SubstratePriorityInliningPhase) inliningPhaseIterator.previous();
        SubstratePriorityInliningPhase priorityInliningPhase = new SubstratePriorityInliningPhase(oldPriorityInliningPhase, new HotContextLookup(universe, hotContexts::get), profilesLookup);
        inliningPhaseIterator.remove();
        inliningPhaseIterator.add(priorityInliningPhase);

        var beforePhase = new BeforeHotCallerCompilationPhase(universe, hotContexts::get, profilesLookup);
        // Prepended so it runs before every other high-tier phase.
        highTier.prependPhase(beforePhase);

        if (!PLTGOTOptions.EnablePLTGOT.getValue()) {
            /* If PLTGOT optimizations are enabled, let the HotMethodDuplicationPhase run in the HighTier. */
            HotMethodDuplicationPhase hotMethodDuplicationPhase = new HotMethodDuplicationPhase(hotContexts::get, hotContextsRatio);
            var lowTier = (PhaseSuite<LowTierContext>) getRegularSuites().getLowTier();
            var callEdgeIterator = findCallEdgePhase(lowTier);
            if (callEdgeIterator == null) {
                // Without a call-edge phase, duplication simply runs last in the low tier.
                lowTier.appendPhase(hotMethodDuplicationPhase);
            } else {
                // Stepping back over the call-edge phase makes add insert before it, so call edges
                // are computed on the code after duplication.
                callEdgeIterator.previous();
                callEdgeIterator.add(hotMethodDuplicationPhase);
            }
        } else {
            HotMethodDuplicationPhase hotMethodDuplicationPhase = new HotMethodDuplicationPhase(hotContexts::get, hotContextsRatio);
            // The index of the lowering phase; inserting there places duplication just before
            // high-tier lowering.
            int lastIndex = highTier.findPhase(HighTierLoweringPhase.class).previousIndex();
            highTier.insertAtIndex(lastIndex, hotMethodDuplicationPhase);
        }

    }

    private static OptionValues withColdOptions(OptionValues options) {
        // Applies the cold-code settings to a copy of the map, leaving the given options
        // untouched.
        EconomicMap<OptionKey<?>, Object> optionsMap = EconomicMap.create(options.getMap());
        AuxiliaryImageOptions.applyColdCodeOptions(optionsMap, true);
        return new OptionValues(optionsMap);
    }

    private void createColdSuites() {
        // Cleared first so that requests made from here on bypass deferral.
        collectingReasons = false;
        createSuites();
        OptionValues options = withColdOptions(HostedOptionValues.singleton());
        // The cold suites start from the global hosted options with cold settings applied, not
        // from any per-method options. Then the regular-suite changes are applied, and every
        // priority-inlining phase, including subclasses, is removed.
        coldSuites = NativeImageGenerator.createSuites(featureHandler, runtimeConfig, true, options);
        modifyRegularSuites(coldSuites);
        coldSuites.getHighTier().removeSubTypePhases(SubstratePriorityInliningPhase.class);
    }

    @Override
    protected Suites createSuitesForRegularCompile(StructuredGraph graph, Suites defaultSuites) {
        // Chosen per graph. Policies are told which suite was picked before it is returned.
        if (isColdCandidate((HostedMethod) graph.method(), graph.getOptions())) {
            notifyColdCompile((HostedMethod) graph.method());
            return coldSuites;
        }
        notifyRegularCompile((HostedMethod) graph.method());
        return super.createSuitesForRegularCompile(graph, defaultSuites);
    }

    private void notifyRegularCompile(HostedMethod method) {
        for (Policy policy : policies) {
            if (policy instanceof HotCompilePolicy hot) {
                hot.onRegularCompile(method);
            }
        }
    }


    private void notifyColdCompile(HostedMethod method) {
        for (Policy policy : policies) {
            if (policy instanceof HotCompilePolicy hot) {
                hot.onColdCompile(method);
            }
        }
    }

    private boolean isColdMethod(HostedMethod method, OptionValues options) {
        // With no method or no prefix tree, nothing counts as cold.
        if (method == null) {
            return false;
        }
        if (prefixTree == null) {
            return false;
        }
        if (prefixTree.containsMethod(method)) {
            return false; // methods in the prefix tree are never treated as cold
        }
        // A method missing from the profiles counts as zero calls. With CAIColdCodeMaxInvocations
        // at 0, such a method (0 <= 0) is cold, while one with a single recorded call is not.
        long callCount = profilesLookup.getCallCountOrZero(method);
        return callCount <= CAIOptions.CAIColdCodeMaxInvocations.getValue(options);
    }

    private boolean isColdCandidate(HostedMethod method, OptionValues options) {
        // Cold compilation requires the feature to be enabled, aggressive cold-code optimizations
        // to be off, and the cold suites to exist; only then does the profile decide.
        if (!coldCodeEnabled) {
            return false;
        }
        if (CAIOptions.CAIAggressiveColdCodeOptimizations.getValue(options)) {
            return false;
        }
        if (coldSuites == null) {
            return false; // cold suites are not created yet
        }
        return isColdMethod(method, options);
    }

    private void addHotRoot(HostedMethod method, PrefixTreeNode root) {
        root.markRoot(method, PrefixTree.RootKind.HOT_ROOT);
        // Marks the node as a hot root before registering it. The assert catches an entry point
        // that would be registered twice.
        PrefixTreeNode old = hotContexts.putIfAbsent(method, root);
        assert old == null;
        ensureCompiled(method, new HotCallerReason());
    }

    /**
     * Tags compiles from the hot pass. ensureCompiled compiles them at once, ensureCalleesCompiled
     * walks their prefix-tree children, and HotProfileProvider.hotCaller reports true for them.
     */
    public static class HotCallerReason extends CompileReason {
        public HotCallerReason() {
            super(null);
        }

        @Override
        public String toString() {
            return "hot caller";
        }
    }

    /*
     * Reports the self time of the compiled method in its hot context: the time of the context
     * minus the time of the contexts of its non-recursive callees, relative to the total time of
     * the prefix tree.
     */
    final class HotProfileProvider implements StructuredGraph.GlobalProfileProvider {
        private final StructuredGraph graph;
        private final CompileReason reason;

        HotProfileProvider(StructuredGraph graph, CompileReason reason) {
            this.graph = graph;
            this.reason = reason;
        }

        @Override
        public double getGlobalSelfTimePercent() {
            ResolvedJavaMethod method = graph.method();
            assert method instanceof HostedMethod;
            PrefixTreeNode node = hotContexts.get(method);
            // A method compiled outside any hot context reports zero.
            if (node == null) {
                return 0d;
            }
            // Example: the context time is 100, a non-recursive child has 30, a recursive child
            // has 50, and the tree total is 1000; only the 30 is subtracted, giving 70 / 1000 =
            // 0.07. A negative remainder is clamped to zero, and invokes without a matching child
            // subtract nothing.
            long selfTime = node.getTime();
            for (Invoke invoke : graph.getInvokes()) {
                assert invoke.getTargetMethod() instanceof HostedMethod;
                HostedMethod target = (HostedMethod) invoke.getTargetMethod();
                PrefixTreeNode treeNode = node.getChild((BytecodePosition) invoke.asNode().getNodeSourcePosition(), target);
                if (treeNode != null && !Objects.equals(target.wrapped, ((HostedMethod) method).wrapped)) {
                    selfTime -= treeNode.getTime();
                }
            }
            return Math.max(selfTime, 0d) / prefixTree.getTotalTime();
        }

        @Override
        public boolean hotCaller() {
            return reason instanceof HotCallerReason;
        }
    }

    /**
     * Attaches the provider to each graph, keeping the reason so hotCaller can answer per compile.
     */
    protected void customizeGraph(StructuredGraph graph, CompileReason reason) {
        graph.setGlobalProfileProvider(new HotProfileProvider(graph, reason));
    }
}
