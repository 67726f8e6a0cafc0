/*
 * Compiles the image in two stages driven by a profile prefix tree. compileAll first turns on
 * deferral and rewires the high tier with hot-caller phases, then compiles each tree entry point
 * as a hot caller; while a hot caller is processed, its compiled call sites are walked and callees
 * whose context is hot enough are compiled the same way, while every other request is stored in
 * deferredReasons. Once that run finishes, deferral is turned off, regular and cold suites are
 * rebuilt, and the stored requests are replayed. hotContexts is the shared state read by the
 * inserted phases and by GlobalProfile; cold suites are picked per method from its profiled call
 * count.
 */
package com.oracle.svm.enterprise.hosted.cai;

import com.oracle.graal.compiler.enterprise.EnterpriseHighTier;
import com.oracle.graal.duplication.phases.PullThroughPhiPhase;
import com.oracle.graal.duplication.phases.simulation.DuplicationSimulationOptions;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.core.EnterpriseOptions;
import com.oracle.svm.enterprise.hosted.code.EnterpriseCompileQueue;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeCountPhase;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeInfoPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.BeforeHotCallerCompilationPhase;
import com.oracle.svm.enterprise.hosted.phases.HotMethodDuplicationPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.HotCallerLookup;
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

/**
 * A compile queue for CAI compilations.
 *
 * The entry points of the profile prefix-tree are compiled first as hot callers. Call sites of a
 * hot caller whose context is hot enough become hot roots themselves; all other compilations are
 * deferred until the hot callers have been compiled and are then replayed. Methods that count as
 * cold code may be compiled with separate cold suites.
 */
public final class CaiCompileQueue extends EnterpriseCompileQueue {
    /**
     * Method name format for log lines: holder type name followed by method name.
     */
    private static final String METHOD_FORMAT = "%H.%n";
    /**
     * Used both as the debug scope name and as the prefix of every log line.
     */
    private static final String LOG_TAG = "CAICompileQueue";

    /**
     * A prefix-tree describing the profile-information we have aggregated.
     */
    private final PrefixTree2 prefixTree;

    /**
     * Methods compiled as hot roots, mapped to the prefix-tree context they are compiled in.
     */
    private final ConcurrentMap<HostedMethod, PrefixTree2.PrefixTreeContext> hotContexts = new ConcurrentHashMap<>();

    /**
     * Supplies call counts for the cold-code test and is handed to the inserted inlining and
     * pre-compilation phases.
     */
    private final PGOProfilesLookup profilesLookup;

    private final DebugContext debugContext;

    /**
     * The ratio used to decide whether a method-context is hot enough to be compiled as a hot
     * root.
     */
    private final double hotContextsRatio;

    private final boolean coldOptimizationsEnabled;
    /**
     * Keyed by method with a set of reasons, so one method can collect several reasons and each is
     * replayed; written from executor threads while deferring and drained by compileDeferred.
     */
    private final Map<HostedMethod, Set<CompileReason>> deferredReasons = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * True from beginDeferral until rebuildColdSuites; it is only changed between executor runs,
     * never while one is in progress.
     */
    private boolean deferring;
    /**
     * Null until rebuildColdSuites; usesColdSuites treats null as "not cold", so no hot-caller
     * compilation uses cold suites.
     */
    private Suites coldSuites;

    /**
     * Constructs the compile queue with the needed dependencies for CAI.
     */
    public CaiCompileQueue(
                    DebugContext debugContext,
                    FeatureHandler featureHandler,
                    HostedUniverse universe,
                    RuntimeConfiguration runtimeConfig,
                    Boolean allSingleImpl,
                    PGOProfilesLookup profilesLookup,
                    List<Policy> policies,
                    boolean coldOptimizationsEnabled) {
        super(
                        debugContext,
                        featureHandler,
                        universe,
                        runtimeConfig,
                        allSingleImpl,
                        policies);
        this.coldOptimizationsEnabled = coldOptimizationsEnabled;
        this.profilesLookup = profilesLookup;
        // Built before anything that reads it: the singleton registration and entry-point logging
        // below both use this tree.
        this.prefixTree = new PrefixTree2(this.profilesLookup);
        this.debugContext = debugContext;
        this.hotContextsRatio = CaiOptions.CAIHotContextsRatio.getValue(this.debugContext.getOptions());
        // Makes the tree reachable through ImageSingletons for code that has no reference to this
        // queue.
        ImageSingletons.add(PrefixTree2.class, this.prefixTree);
        this.logEntryPoints();
    }

    private void logEntryPoints() {
        // Log lines are emitted inside the tagged scope so they can be enabled by that scope name.
        try (DebugContext.Scope scope = this.debugContext.scope(LOG_TAG)) {
            if (this.prefixTree.entryPoints().isEmpty()) {
                this.debugContext.log("[%s] No entry points in prefix tree.%n", LOG_TAG);
            }
            for (AnalysisMethod entryPoint : this.prefixTree.entryPoints().keySet()) {
                this.debugContext.log("[%s] Prefix Tree Entry Point: %s.%n", LOG_TAG, entryPoint.format(METHOD_FORMAT));
            }
        }
    }

    @Override
    protected OptionValues getCustomizedOptions(HostedMethod method, DebugContext debug) {
        // Cold methods are checked first, so a method that uses cold suites never receives the hot
        // overrides even if it is in hotContexts.
        final var result = super.getCustomizedOptions(method, debug);
        if (this.usesColdSuites(method, debug.getOptions())) {
            return withColdOptions(result);
        }
        /*
         * Don't enable hot-options if the method isn't compiled as hot.
         */
        if (!this.hotContexts.containsKey(method)) {
            return result;
        }
        //noinspection unchecked,rawtypes
        UnmodifiableEconomicMap original = result.getMap();
        // The overrides go into a fresh copy, so the option values shared by other compilations
        // are left unchanged.
        EconomicMap map = OptionValues.newOptionMap();
        map.putAll(original);

        /* Hot compilations use more aggressive inlining, duplication and loop settings. */
        if (CaiOptions.HotCompilationOverrides.getValue(result)) {
            map.put(PriorityInliningPhase.Options.BaseTargetSpending, CaiOptions.HotCompilationBaseTargetSpending.getValue());
            map.put(PriorityInliningPhase.Options.CompilerNodePenaltyCoefficient, CaiOptions.HotCompilationCompilerNodePenaltyCoefficient.getValue());
            map.put(PriorityInliningPhase.Options.CutoffCodeSizePenaltyCoefficient, CaiOptions.HotCompilationCutoffCodeSizePenaltyCoefficient.getValue());
            map.put(PriorityInliningPhase.Options.ExpansionInertiaBaseValue, CaiOptions.HotCompilationExpansionInertiaBaseValue.getValue());
            map.put(PriorityInliningPhase.Options.LargeChildrenCountPenaltyCoefficient, CaiOptions.HotCompilationLargeChildrenCountPenaltyCoefficient.getValue());
            map.put(PriorityInliningPhase.Options.MaxPolymorphicDispatches, CaiOptions.HotCompilationMaxPolymorphicDispatches.getValue());
            map.put(PriorityInliningPhase.Options.MinPolymorphicDispatchProbability, CaiOptions.HotCompilationMinPolymorphicDispatchProbability.getValue());
            map.put(PriorityInliningPhase.Options.RelativeBenefitInliningCoefficient, CaiOptions.HotCompilationRelativeBenefitInliningCoefficient.getValue());
            map.put(PriorityInliningPhase.Options.SmallRootIrPenaltyCoefficient, CaiOptions.HotCompilationSmallRootIrPenaltyCoefficient.getValue());
            map.put(PriorityInliningPhase.Options.TypicalGraphSize, CaiOptions.HotCompilationTypicalGraphSize.getValue());
            map.put(PriorityInliningPhase.Options.TypicalGraphSizeInvokeBonus, CaiOptions.HotCompilationTypicalGraphSizeInvokeBonus.getValue());

            // The optimization level and the duplication and pull-through factors are fixed values
            // here, not taken from CaiOptions like the inlining settings above.
            map.put(EnterpriseHighTier.Options.OptimizationLevel, 4);

            map.put(DuplicationSimulationOptions.SimulationFactor, 2.0);

            map.put(PullThroughPhiPhase.Options.PullThroughFactor, 2.0d);

            /*
             * Enable more aggressive loop unswitching.
             */
            map.put(GraalOptions.LoopMaxUnswitch, 4);
            map.put(DefaultLoopPolicies.Options.LoopUnswitchMaxIncrease, 4000);
            map.put(DefaultLoopPolicies.Options.LoopUnswitchTrivial, 40);
            map.put(DefaultLoopPolicies.Options.LoopUnswitchFrequencyBoost, 40.0d);
            map.put(DefaultLoopPolicies.Options.DefaultLoopFrequency, 1000.0d);
            map.put(DefaultLoopPolicies.Options.DefaultUnswitchFactor, 0.9d);

        }
        return new OptionValues(map);
    }

    /*
     * Hot callers are compiled first; all other compilations are deferred and replayed afterwards.
     */
    @Override
    protected void compileAll() throws InterruptedException {
        // Deferral must be on before entry points are enqueued; otherwise callees found while
        // compiling hot callers would be compiled right away with regular suites instead of being
        // held back.
        this.beginDeferral();
        /* First: find compile queue entry points */
        runOnExecutor(this::enqueueEntryPoints);
        // Runs only after all hot callers are done; it turns deferral off, so the replay below and
        // anything it triggers take the regular path.
        this.rebuildColdSuites();
        /* Then: compile deferred */
        runOnExecutor(this::compileDeferred);
        // Whatever remains after the replay is handled by the inherited compile logic.
        super.compileAll();
    }

    private void deferReason(HostedMethod method, CompileReason reason) {
        // The inner set is concurrent, as the map is shared across executor threads.
        deferredReasons.computeIfAbsent(method, k -> ConcurrentHashMap.newKeySet()).add(reason);
    }

    @Override
    protected void ensureCompiled(HostedMethod method, CompileReason reason) {
        // Read on executor threads; it is only changed between executor runs, so all requests
        // within one run see the same mode.
        if (deferring) {
            compileOrDefer(method, reason);
        } else {
            super.ensureCompiled(method, reason);
        }
    }

    private void compileOrDefer(HostedMethod method, CompileReason reason) {
        // Hot callers bypass deferral: policies are notified before the compile is requested, and
        // every other reason is stored for replay.
        if (reason instanceof HotCallerReason) {
            notifyHotCaller(method);
            super.ensureCompiled(method, reason);
        } else {
            deferReason(method, reason);
        }
    }

    /**
     * A policy that is notified about hot-caller, regular and cold compilations.
     */
    public abstract static class HotCallerPolicy extends Policy {

        public HotCallerPolicy(HostedUniverse universe) {
            super(universe);
        }

        /**
         * Called when {@code caller} is compiled as a hot caller.
         */
        public abstract void onHotCaller(HostedMethod caller);

        /**
         * Called from createSuitesForRegularCompile when a method is compiled with the regular
         * suites rather than the cold ones.
         */
        public abstract void onRegularCompile(HostedMethod m);

        /**
         * Called when the cold suites are selected for a method.
         */
        public abstract void onColdCompile(HostedMethod m);
    }

    private void notifyHotCaller(HostedMethod method) {
        // Only HotCallerPolicy instances are notified; other policies in the list are skipped.
        for (var policy : policies) {
            if (policy instanceof HotCallerPolicy c) {
                c.onHotCaller(method);
            }
        }
    }

    /**
     * Reason that a method is compiled as a hot caller.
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

    @Override
    protected void ensureCalleesCompiled(final HostedMethod method, final CompileReason reason, final CompilationResult result) {
        // During replay no reason is a HotCallerReason, so deferred methods use the inherited
        // callee handling.
        if (reason instanceof HotCallerReason) {
            /*
             * Hot callers record their call sites instead of going through the regular callee
             * handling.
             */
            this.recordCalleeCalls(method, reason, result);
        } else {
            super.ensureCalleesCompiled(method, reason, result);
        }
    }

    private void recordCalleeCalls(HostedMethod caller, CompileReason reason, CompilationResult result) {
        // The log uses the caller's customized options, which include the hot overrides because
        // the caller is already in hotContexts.
        InliningLog log = InliningLog.create(caller, this.getCustomizedOptions(caller, this.debugContext));
        recordCallSites(caller, reason, result, log);
        // Method constants are handled as for any other compilation, after call sites are recorded
        // and before the log is finished.
        ensureCompiledForMethodConstants(caller, reason, result);
        log.finish();
    }

    /**
     * Walks the calls of the compiled caller. Direct calls whose context is hot enough become new
     * hot roots; all other callees are deferred.
     */
    private void recordCallSites(HostedMethod caller, CompileReason reason, CompilationResult result, InliningLog log) {
        forEachCall(result, call -> {
            // Calls without debug info have a null position; processCallSite passes it as is to
            // the context lookup.
            var bytecodePosition = call.debugInfo != null ? call.debugInfo.getBytecodePosition() : null;
            var callee = (HostedMethod) call.target;
            // Direct and dynamically resolved calls may become hot roots; a virtual call is
            // recorded and its implementations deferred; a call with a null target or no
            // implementation list is skipped entirely.
            if (call.direct || isDynamicallyResolvedCall(result, call)) {
                this.processCallSite(caller, reason, bytecodePosition, callee, log);
            } else if (callee != null && callee.getImplementations() != null) {
                log.recordVirtualCall(bytecodePosition, callee);
                /* Every implementation of a virtual call target is deferred. */
                for (HostedMethod impl : callee.getImplementations()) {
                    deferReason(impl, new VirtualCallReason(caller, callee, reason));
                }
            }
        });
    }

    private static void forEachCall(CompilationResult result, Consumer<Call> c) {
        for (final Infopoint infopoint : result.getInfopoints()) {
            // Only Call infopoints are of interest; other infopoints in the result are ignored.
            if (!(infopoint instanceof Call call)) {
                continue;
            }
            c.accept(call);
        }
    }

    private void processCallSite(HostedMethod method, CompileReason reason, BytecodePosition bytecodePosition, HostedMethod callee, InliningLog log) {
        // The caller was put into hotContexts before its compile was requested, so its context is
        // present here.
        final PrefixTree2.PrefixTreeContext callingMethodContext = this.hotContexts.get(method);
        final PrefixTree2.PrefixTreeContext methodContext = callingMethodContext.child(bytecodePosition, callee);
        // Checked in order: a missing child context or a callee that does not match the tree node
        // makes the call site cold, and the hotness ratio is consulted only when both checks pass.
        if (methodContext != null && assertCalleeContextMatches(callee, methodContext) && methodContext.isHotEnough(this.hotContextsRatio)) {
            log.recordHotCall(bytecodePosition, callee);
            methodContext.mark(callee, PrefixTree2.NodeKind.HOT_ROOT);
            // Stored before the compile request, because compiling the callee as a hot caller
            // looks up its context again in processCallSite and in the inserted phases. A callee
            // reached hot from several sites keeps the context of the last put.
            this.hotContexts.put(callee, methodContext);
            this.ensureCompiled(callee, new HotCallerReason());
        } else {
            // A cold call site defers its callee; the tree node is marked COLD_ROOT only when a
            // context exists for the site.
            deferReason(callee, new DirectCallReason(method, reason));
            log.recordColdCall(bytecodePosition, callee);
            if (methodContext != null) {
                methodContext.mark(callee, PrefixTree2.NodeKind.COLD_ROOT);
            }
        }
    }

    private static boolean assertCalleeContextMatches(HostedMethod callee, PrefixTree2.PrefixTreeContext methodContext) {
        // Compares the analysis method wrapped by the callee with the callee stored in the tree
        // node; this is a plain check that runs on every call, not a Java assert.
        final boolean result = callee.wrapped.equals(methodContext.calleeContext());
        if (!result) {
            DebugContext.forCurrentThread().log("[CAICompileQueue] Callee context does not match callee.");
        }
        return result;
    }

    /**
     * Adds each entry point of the profile prefix-tree to the queue as a hot root.
     */
    private void enqueueEntryPoints() {
        for (final var entry : this.prefixTree.entryPoints().entrySet()) {
            // Tree keys are analysis methods, so each one is mapped to its hosted counterpart
            // before it is registered.
            HostedMethod method = universe.lookup(entry.getKey());
            PrefixTree2.PrefixTreeContext methodContext = entry.getValue();
            this.addHotRoot(method, methodContext);
        }
    }

    private void compileDeferred() {
        deferredReasons.forEach((method, reasons) -> {
            for (var reason : reasons) {
                // The inherited method is called directly, bypassing the deferral check, so each
                // stored reason leads to a regular compile request.
                super.ensureCompiled(method, reason);
            }
        });
        // Cleared after the whole map has been replayed; deferring is already off, so no new
        // entries arrive during the replay.
        deferredReasons.clear();
    }

    /*
     * Starts deferring all compilations that are not hot callers and installs the hot-caller
     * phases.
     */
    private void beginDeferral() {
        deferring = true;
        configureHighTier();
    }

    private static ListIterator<BasePhase<? super LowTierContext>> findEdgeCountPhase(PhaseSuite<LowTierContext> suite) {
        // Prefers the call-edge count phase and falls back to the call-edge info phase; returns
        // null if the suite has neither.
        var insertionPoint = suite.findPhase(CalculateCallEdgeCountPhase.class);
        return insertionPoint != null ? insertionPoint : suite.findPhase(CalculateCallEdgeInfoPhase.class);
    }

    private void configureHighTier() {
        final PhaseSuite<HighTierContext> highTier = getRegularSuites().getHighTier();
        final var priorityInlining = highTier.findPhase(SubstratePriorityInliningPhase.class);
        // findPhase leaves the iterator after the match; previous() returns that phase and steps
        // back, so remove() and add() below replace it in the same position.
        final SubstratePriorityInliningPhase originalPriorityInlining = (SubstratePriorityInliningPhase) priorityInlining.previous();
        final var newInlining = new SubstratePriorityInliningPhase(
                        originalPriorityInlining,
                        new HotCallerLookup(universe, hotContexts::get),
                        profilesLookup);
        priorityInlining.remove();
        priorityInlining.add(newInlining);
        // Prepended so it runs before every other high-tier phase.
        highTier.prependPhase(new BeforeHotCallerCompilationPhase(universe, hotContexts::get, profilesLookup));
        // Without PLT/GOT the duplication phase goes into the low tier just before the call-edge
        // phase; with PLT/GOT it goes into the high tier just before lowering.
        if (!PLTGOTOptions.EnablePLTGOT.getValue()) {
            final HotMethodDuplicationPhase duplicationPhase = new HotMethodDuplicationPhase<>(hotContexts::get, this.hotContextsRatio);
            final PhaseSuite<LowTierContext> suite = getRegularSuites().getLowTier();
            final var insertionPoint = findEdgeCountPhase(suite);

            if (insertionPoint == null) {
                // Neither call-edge phase is present, so the duplication phase runs last in the
                // low tier.
                suite.appendPhase(duplicationPhase);
            } else {
                // Steps back over the found phase so the duplication phase is inserted just before
                // it.
                insertionPoint.previous();
                insertionPoint.add(duplicationPhase);
            }
        } else {
            final HotMethodDuplicationPhase duplicationPhase = new HotMethodDuplicationPhase<>(hotContexts::get, this.hotContextsRatio);
            final var insertionPoint = highTier.findPhase(HighTierLoweringPhase.class);
            // The index of the lowering phase, so the duplication phase takes its place and
            // lowering moves one step later.
            highTier.insertAtIndex(insertionPoint.previousIndex(), duplicationPhase);
        }
    }

    private static OptionValues withColdOptions(OptionValues options) {
        // A copy is changed, so the options passed in remain as they were.
        var map = EconomicMap.create(options.getMap());
        EnterpriseOptions.applyColdCodeOptions(map, true);
        return new OptionValues(map);
    }

    private void rebuildColdSuites() {
        // Cleared before any suite is rebuilt, so the requests that follow are no longer deferred.
        deferring = false;
        this.createSuites();
        OptionValues v = withColdOptions(HostedOptionValues.singleton());
        // Cold suites are built from the global hosted options with cold-code settings applied,
        // not from per-method options.
        this.coldSuites = NativeImageGenerator.createSuites(this.featureHandler, this.runtimeConfig, true, v);
        modifyRegularSuites(coldSuites);
        // Priority inlining, including any subtype, is removed from the cold high tier after the
        // regular modifications are applied.
        coldSuites.getHighTier().removeSubTypePhases(SubstratePriorityInliningPhase.class);
    }

    @Override
    protected Suites createSuitesForRegularCompile(StructuredGraph graph, Suites defaultSuites) {
        // Each regular compile notifies policies exactly once, as either cold or regular, based on
        // the same test used for options.
        if (this.usesColdSuites((HostedMethod) graph.method(), graph.getOptions())) {
            notifyColdCompile((HostedMethod) graph.method());
            return this.coldSuites;
        }
        notifyRegularCompile((HostedMethod) graph.method());
        return super.createSuitesForRegularCompile(graph, defaultSuites);
    }

    private void notifyRegularCompile(HostedMethod m) {
        for (var policy : policies) {
            if (policy instanceof HotCallerPolicy c) {
                c.onRegularCompile(m);
            }
        }
    }

    private void notifyColdCompile(HostedMethod m) {
        for (var policy : policies) {
            if (policy instanceof HotCallerPolicy c) {
                c.onColdCompile(m);
            }
        }
    }

    /**
     * @param method The method to determine whether it is considered to be cold-code.
     * @return <code>true</code> if the method is considered cold-code, <code>false</code> otherwise.
     */
    private boolean isColdCode(final HostedMethod method, OptionValues actualOptions) {
        // A null method is never cold.
        if (method == null) {
            return false;
        }
        // Entry points of the tree are never cold; with no tree, no method is cold either.
        if (this.prefixTree == null || this.prefixTree.isEntryPoint(method)) {
            return false;
        } else {
            // A method is cold when its call count is at or below the threshold; with a threshold
            // of 10, a count of 10 is cold and 11 is not.
            return this.profilesLookup.getCallCountOrZero(method) <= CaiOptions.CAIColdCodeMaxInvocations.getValue(actualOptions);
        }
    }

    /**
     * @param method The method to determine whether it might use cold-suites
     * @return <code>true</code> if the method might use the cold-suites, <code>false</code>
     *         otherwise.
     */
    private boolean usesColdSuites(final HostedMethod method, OptionValues actualOptions) {
        // All three gates must pass: cold optimizations on, aggressive cold-code mode off and cold
        // suites already built; only then does the call count decide.
        if (!coldOptimizationsEnabled) {
            return false;
        }
        if (CaiOptions.CAIAggressiveColdCodeOptimizations.getValue(actualOptions)) {
            return false;
        }
        if (this.coldSuites == null) {
            /* The cold suites haven't been built, so use the regular path */
            return false;
        } else {
            /* Check if the method is cold code. */
            return this.isColdCode(method, actualOptions);
        }
    }

    private void addHotRoot(final HostedMethod method, final PrefixTree2.PrefixTreeContext methodContext) {
        // The tree node is marked before the method is registered and compiled, matching the order
        // in processCallSite.
        methodContext.mark(method, PrefixTree2.NodeKind.HOT_ROOT);
        /*
         * Each entry point is registered as a hot root only once.
         */
        final var result = this.hotContexts.putIfAbsent(method, methodContext);
        // A second registration of the same method trips this assert when assertions are enabled.
        assert result == null;

        // Goes through ensureCompiled, so with deferral on it notifies policies and compiles the
        // method at once.
        this.ensureCompiled(method, new HotCallerReason());
    }

    /**
     * Decorating a graph for CAI-specific compilations.
     */
    final class GlobalProfile implements StructuredGraph.GlobalProfileProvider {
        /**
         * The graph whose method's time share is computed.
         */
        private final StructuredGraph graph;
        /**
         * The reason the graph is compiled; hotCaller() depends only on this.
         */
        private final CompileReason reason;

        GlobalProfile(StructuredGraph graph, CompileReason reason) {
            this.graph = graph;
            this.reason = reason;
        }

        @Override
        public double getGlobalSelfTimePercent() {
            /*
             * We use the context tree to estimate the amount of time spent in methods. To
             * normalize the result, we divide the time spent in the current method by the total
             * time spent in all methods. The time does not count nested method calls, i.e., = (time
             * spent in current method) - (time spent in inlined nested calls)
             */
            ResolvedJavaMethod method = graph.method();
            assert method instanceof HostedMethod;
            PrefixTree2.PrefixTreeContext context = hotContexts.get(method);
            // Methods that were not compiled as hot roots report no self time.
            if (context == null) {
                return 0.0;
            }
            long time = context.weight();
            for (Invoke invoke : graph.getInvokes()) {
                assert invoke.getTargetMethod() instanceof HostedMethod;
                HostedMethod rootForInlinedCall = (HostedMethod) invoke.getTargetMethod();
                PrefixTree2.PrefixTreeContext child = context.child(invoke.asNode().getNodeSourcePosition(), rootForInlinedCall);
                HostedMethod caller = (HostedMethod) method;
                // Recursive calls back to the same method are skipped, so its own weight is not
                // subtracted from itself.
                if (child != null && !Objects.equals(rootForInlinedCall.wrapped, caller.wrapped)) {
                    time -= child.weight();
                }
            }
            // Example: weight 100, two child contexts of 30 and 20, and total graph time 1000 give
            // 50 / 1000 = 0.05; a negative remainder is clamped to zero.
            return Math.max(time, 0.0) / prefixTree.getGraphTime();
        }

        @Override
        public boolean hotCaller() {
            // Replayed compilations never carry a HotCallerReason, so this is false for them.
            return reason instanceof HotCallerReason;
        }

    }

    protected void customizeGraph(StructuredGraph graph, CompileReason reason) {
        // Installs a fresh provider per graph so phases can query that graph's time share and
        // whether it is a hot caller.
        graph.setGlobalProfileProvider(new GlobalProfile(graph, reason));
    }
}
