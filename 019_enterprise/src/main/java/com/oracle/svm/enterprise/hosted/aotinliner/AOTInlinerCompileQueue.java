/*
 * Drives native-image compilation in two rounds steered by a profiled call tree. First, with
 * deferring on and context-aware phases installed, every method in the tree is compiled as a hot
 * caller. When a hot compile finishes, a direct callee whose matching tree child is hot is
 * compiled hot in that child's context. Other direct callees, and every implementation of a
 * virtual target, are parked in pendingCompiles. Deferring is then turned off and cold suites are
 * cut from a fresh copy of the regular suites. Next the parked compiles are flushed, the tree is
 * optionally printed, and the base queue finishes. hotContexts is shared between parallel hot
 * compiles and the installed phases, which read it through hotContexts::get.
 */
package com.oracle.svm.enterprise.hosted.aotinliner;

import com.oracle.graal.compiler.enterprise.EnterpriseHighTier;
import com.oracle.graal.compiler.enterprise.phases.CountedStripMiningPhase;
import com.oracle.graal.compiler.enterprise.phases.EnterpriseGVNPhase;
import com.oracle.graal.compiler.enterprise.phases.EnterprisePartialUnrollPhase;
import com.oracle.graal.compiler.enterprise.phases.LoopRotationPhase;
import com.oracle.graal.compiler.enterprise.phases.NonCountedStripMiningPhase;
import com.oracle.graal.duplication.phases.PullThroughPhiPhase;
import com.oracle.graal.duplication.phases.simulation.DuplicationPhase;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;
import com.oracle.svm.enterprise.hosted.code.EnterpriseCompileQueue;
import com.oracle.svm.enterprise.hosted.pgo.CallTree;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.BeforeHotCallerCompilationPhase;
import com.oracle.svm.enterprise.hosted.phases.HotMethodDuplicationPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.ContextAwareInlineOracle;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.code.site.Call;
import jdk.vm.ci.code.site.Infopoint;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Pair;
import org.graalvm.collections.UnmodifiableEconomicMap;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.loop.phases.LoopFullUnrollPhase;
import jdk.graal.compiler.loop.phases.LoopPartialUnrollPhase;
import jdk.graal.compiler.loop.phases.LoopPeelingPhase;
import jdk.graal.compiler.loop.phases.LoopUnswitchingPhase;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.loop.DefaultLoopPolicies;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.MidTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.virtual.phases.ea.PartialEscapePhase;

public final class AOTInlinerCompileQueue extends EnterpriseCompileQueue {

    public static class AotInlinerOptions {
        /**
         * With the default false, rarely called methods outside the profile tree compile with the
         * reduced cold suites; true keeps the regular suites for them.
         */
        public static final HostedOptionKey<Boolean> AggressiveColdCodeOptimizations = new HostedOptionKey<>(false);

        /**
         * Highest profiled call count at which a method still counts as cold; an unprofiled method
         * counts as 0, so with the default 3 a count of 3 is cold and 4 is not.
         */
        public static final HostedOptionKey<Integer> ColdCodeMaxInvocations = new HostedOptionKey<>(3);
    }

    /**
     * Prefix tree of the profiled call contexts. When a direct call in a hot context reaches a hot
     * node of this tree, the callee is compiled with a {@linkplain HotCallerReason hot} reason.
     * Otherwise the callee is added to the {@linkplain #pendingCompiles deferred} compilations.
     */
    private final CallTree<ProfiledMethodSlot> profileTree;

    /**
     * Maps methods compiled as hot callers to their node in the call tree. Concurrent, since hot
     * compilations run in parallel and register the contexts of their callees.
     */
    private final ConcurrentMap<HostedMethod, CallTree<ProfiledMethodSlot>.CallNode> hotContexts = new ConcurrentHashMap<>();

    /** Direct access to the {@linkplain PGOProfilesLookup PGO profiles}. */
    private final PGOProfilesLookup profilesLookup;

    /**
     * Map of queued methods that are not compiled as hot callers in their hot context compilation.
     * For each method we store the set of compilation reasons.
     */
    private final Map<HostedMethod, Set<CompileReason>> pendingCompiles = new ConcurrentHashMap<>();

    /**
     * Flag indicating that {@linkplain #pendingCompiles} are being tracked.
     */
    private boolean deferring;

    /**
     * Stays null until buildColdSuites runs; createSuitesForRegularCompile checks for null, so
     * before then no compile uses cold suites.
     */
    private Suites coldSuites;

    public AOTInlinerCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse universe, RuntimeConfiguration runtimeConfig, Boolean deoptimizeAll,
                    SnippetReflectionProvider snippetReflection, ForkJoinPool forkJoinPool, PGOProfilesLookup profilesLookup) {
        super(debug, featureHandler, universe, runtimeConfig, deoptimizeAll, snippetReflection, forkJoinPool, profilesLookup);
        this.profilesLookup = profilesLookup;
        // Each node of the tree holds a ProfiledMethodSlot, which stays empty until a hosted
        // method is bound to that node.
        profileTree = new CallTree<>(profilesLookup, ProfiledMethodSlot::new);
    }

    /**
     * Hot compiles swap their options right before compiling. The swap replaces the options stored
     * on the method itself, so anything that later reads that method's compile options sees the
     * hot values.
     */
    protected CompileTask createCompileTask(HostedMethod method, CompileReason reason) {
        return new CompileTask(this, method, reason) {
            @Override
            public void run(DebugContext debug) {
                /* Hot caller compilations run with the hot compile options. */
                if (reason instanceof HotCallerReason) {
                    applyHotOptions(method);
                }
                super.run(debug);
            }
        };
    }

    @Override
    protected void compileAll() throws InterruptedException {
        // Deferring must be on and the hot phases installed before any hot method is queued;
        // otherwise non-hot callees of hot compiles would go straight to the regular path.
        beginDeferring();
        // Hot round: the profile tree methods and, transitively, the hot callees found in their
        // results. Everything that is not hot ends up in pendingCompiles.
        runOnExecutor(this::queueHotMethods);

        // This also turns deferring off, and it runs before the deferred round so that those
        // compiles can already be given the cold suites.
        buildColdSuites();

        // Deferred compiles go through the base path, so their own callees follow the base rules
        // and are compiled directly, not deferred.
        runOnExecutor(this::runDeferredCompiles);

        printPrefixTree();
        super.compileAll();

    }

    private void printPrefixTree() {
        if (!AOTInlinerOptions.AOTPrintPrefixTree.hasBeenSet()) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        // Each path becomes one line: its frames written as holder.name:bci and joined by ';',
        // then the sample count of the path's last node. For example: "p.A.run:3;p.B.get:7_[i];
        // 42".
        profileTree.forEachPath(path -> {
            long samples = path.get(path.size() - 1).getLeft().getSamples();
            // Paths whose last node has no samples are left out.
            if (samples <= 0) {
                return;
            }
            for (Pair<CallTree<ProfiledMethodSlot>.CallNode, Integer> p : path) {

                Integer bci = p.getRight();
                HostedMethod hMethod = p.getLeft().getData().getMethod();

                String methodDesc;
                // A node with no bound hosted method was never compiled as a hot caller; it is
                // named by its profiled method and marked with "_[i]".
                if (hMethod == null) {
                    methodDesc = p.getLeft().getMethod().format("%H.%n");
                } else {
                    methodDesc = hMethod.format("%H.%n");
                }
                builder.append(methodDesc).append(":").append(bci);
                if (hMethod == null) {
                    builder.append("_[i]");
                }
                builder.append(";");
            }
            builder.append(" ").append(samples).append(System.lineSeparator());
        });
        // The tree is written to the configured path. I/O failures are only printed, so the build
        // goes on without the file.
        Path path = Paths.get(AOTInlinerOptions.AOTPrintPrefixTreePath.getValue()).toAbsolutePath();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(path.toFile()))) {
            writer.write(builder.toString());
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    public void deferCompile(HostedMethod method, CompileReason reason) {
        // Safe under the parallel hot compiles that call it: computeIfAbsent on a
        // ConcurrentHashMap and a concurrent key set. A method collects every distinct reason it
        // is reached by.
        pendingCompiles.computeIfAbsent(method, k -> ConcurrentHashMap.newKeySet()).add(reason);
    }

    @Override
    protected void ensureCompiled(HostedMethod method, CompileReason reason) {
        // While deferring, only hot-caller reasons compile at once; all other reasons wait for
        // runDeferredCompiles.
        if (deferring) {
            compileOrDefer(method, reason);
            return;
        }
        super.ensureCompiled(method, reason);
    }

    private void compileOrDefer(HostedMethod method, CompileReason reason) {
        if (reason instanceof HotCallerReason) {
            super.ensureCompiled(method, reason);
        } else {
            deferCompile(method, reason);
        }
    }

    public static void applyHotOptions(HostedMethod method) {
        // Copy the compile options of the method and, if enabled, override them with the values
        // for hot compilations.

        OptionValues origOptions = method.compilationInfo.getCompileOptions();
        // The original map cannot be modified, so a new map is filled with every original entry
        // and then overridden.
        UnmodifiableEconomicMap<OptionKey<?>, Object> origMap = origOptions.getMap();
        EconomicMap<OptionKey<?>, Object> map = OptionValues.newOptionMap();
        map.putAll(origMap);

        // The switch is read from the method's own options. If it is off, the method gets a plain
        // copy of its options with no values changed.
        if (AOTInlinerOptions.ApplyHotCompilationOptions.getValue(origOptions)) {
            map.put(PriorityInliningPhase.b.wI, AOTInlinerOptions.HotCompilationBaseTargetSpending.getValue());
            map.put(PriorityInliningPhase.b.wr, AOTInlinerOptions.HotCompilationCompilerNodePenaltyCoefficient.getValue());
            map.put(PriorityInliningPhase.b.wq, AOTInlinerOptions.HotCompilationCutoffCodeSizePenaltyCoefficient.getValue());
            map.put(PriorityInliningPhase.b.wz, AOTInlinerOptions.HotCompilationExpansionInertiaBaseValue.getValue());
            map.put(PriorityInliningPhase.b.wv, AOTInlinerOptions.HotCompilationLargeChildrenCountPenaltyCoefficient.getValue());
            map.put(PriorityInliningPhase.b.wJ, AOTInlinerOptions.HotCompilationMaxPolymorphicDispatches.getValue());
            map.put(PriorityInliningPhase.b.wK, AOTInlinerOptions.HotCompilationMinPolymorphicDispatchProbability.getValue());
            map.put(PriorityInliningPhase.b.wL, AOTInlinerOptions.HotCompilationRelativeBenefitInliningCoefficient.getValue());
            map.put(PriorityInliningPhase.b.wu, AOTInlinerOptions.HotCompilationSmallRootIrPenaltyCoefficient.getValue());
            map.put(PriorityInliningPhase.b.wC, AOTInlinerOptions.HotCompilationTypicalGraphSize.getValue());
            map.put(PriorityInliningPhase.b.wD, AOTInlinerOptions.HotCompilationTypicalGraphSizeInvokeBonus.getValue());
            map.put(EnterpriseHighTier.a.af, 4);

            map.put(com.oracle.graal.duplication.phases.simulation.e.lX, 2.0);

            map.put(PullThroughPhiPhase.b.kP, 2.0);
            // The loop unswitching limits and loop frequency defaults are fixed here as constants
            // instead of being read from options.
            map.put(GraalOptions.LoopMaxUnswitch, 4);
            map.put(DefaultLoopPolicies.Options.LoopUnswitchMaxIncrease, 4000);
            map.put(DefaultLoopPolicies.Options.LoopUnswitchTrivial, 40);
            map.put(DefaultLoopPolicies.Options.LoopUnswitchFrequencyBoost, 40.0);
            map.put(DefaultLoopPolicies.Options.DefaultLoopFrequency, 1000.0);
            map.put(DefaultLoopPolicies.Options.DefaultUnswitchFactor, 0.9);
        }

        OptionValues newOptions = new OptionValues(map);
        // Replaces the method's stored options, so every later compile of this method uses the hot
        // values.
        method.compilationInfo.setCompileOptions(newOptions);
    }

    @Override
    protected void ensureCalleesCompiled(HostedMethod method, CompileReason reason, CompilationResult result) {
        // Only hot compilations route their callees through the profile tree; all other reasons
        // keep the base handling.
        if (reason instanceof HotCallerReason) {
            processCallees(method, reason, result);
        } else {
            super.ensureCalleesCompiled(method, reason, result);
        }
    }

    private void processCallees(HostedMethod method, CompileReason reason, CompilationResult result) {
        InlineTrace decisionTrace = InlineTrace.forMethod(method);

        processCallSites(method, reason, result, decisionTrace);
        // Method pointer constants in the result still use the base helper, with the same hot
        // reason.
        ensureCompiledForMethodPointerConstants(method, reason, result);

        // The trace is finished only after both call sites and pointer constants have been
        // processed.
        decisionTrace.finish();
    }

    private void processCallSites(HostedMethod method, CompileReason reason, CompilationResult result, InlineTrace decisionTrace) {
        forEachCall(result, call -> {
            // A call without debug info gets a null position, which is passed on both to the tree
            // lookup and to the trace.
            BytecodePosition bci = (call.debugInfo != null) ? call.debugInfo.getBytecodePosition() : null;
            HostedMethod target = (HostedMethod) call.target;
            if (call.direct) {
                inlineDirectCall(method, reason, bci, target, decisionTrace);
            } else {
                // Virtual calls never stay hot: each implementation is deferred with a
                // VirtualCallReason. If the target is null or has no implementation set, nothing
                // is queued.
                if (target != null && target.getImplementations() != null) {
                    decisionTrace.recordVirtualCall(bci, target);
                    for (HostedMethod impl : target.getImplementations()) {
                        deferCompile(impl, new VirtualCallReason(method, target, reason));
                    }
                }
            }
        });
    }

    private static void forEachCall(CompilationResult result, Consumer<Call> carrier) {
        for (Infopoint ip : result.getInfopoints()) {
            if (ip instanceof Call) {
                Call call = (Call) ip;
                carrier.accept(call);
            }
        }
    }

    private void inlineDirectCall(HostedMethod method, CompileReason reason, BytecodePosition bci, HostedMethod target, InlineTrace decisionTrace) {
        // A method compiled as a hot caller always has an entry here, because both places that
        // create a HotCallerReason register the context before calling ensureCompiled.
        CallTree<ProfiledMethodSlot>.CallNode nth = hotContexts.get(method).findChild(bci, target);
        // All three checks must pass. For example, a child found at this bci whose profiled method
        // differs from the target is deferred even when it is hot.
        if (nth != null && matchesContext(target, nth) && nth.isHot()) {
            decisionTrace.recordHotCall(bci, target);

            // The target is bound and registered before its compile is requested, so that
            // compile's phases find its context through hotContexts::get. The put replaces any
            // context the target had before.
            nth.getData().setMethod(target);
            hotContexts.put(target, nth);
            ensureCompiled(target, new HotCallerReason());
        } else {
            deferCompile(target, new DirectCallReason(method, reason));
            decisionTrace.recordDeferredCall(bci, target);
        }
    }

    private static boolean matchesContext(HostedMethod callee, CallTree<ProfiledMethodSlot>.CallNode node) {
        // The hosted callee matches if the analysis method it wraps equals the method recorded in
        // the profile node.
        boolean equals = callee.wrapped.equals(node.getMethod());
        if (!equals) {
            DebugContext.forCurrentThread().log("[AOTInlinerCompileQueue] Callee context does not match callee.");
        }
        return equals;
    }

    /** Schedules every method of the profile tree for a hot compilation. */
    private void queueHotMethods() {
        // Tree methods are looked up as hosted methods; each is scheduled only once, as the assert
        // in scheduleHotMethod checks.
        profileTree.getMethods().stream().map(universe::lookup).forEach(this::scheduleHotMethod);
    }

    private void runDeferredCompiles() {
        // Each stored reason is enqueued on its own through the base method, skipping the
        // deferring check of the override.
        pendingCompiles.forEach(((method, reasons) -> {
            for (CompileReason reason : reasons) {
                super.ensureCompiled(method, reason);
            }
        }));
        // Emptied once everything has been flushed.
        pendingCompiles.clear();
    }

    private void beginDeferring() {
        deferring = true;
        installHotPhases();
    }

    private void installHotPhases() {
        // Find and replace the Priority Inlining phase
        PhaseSuite<HighTierContext> hsuite = getRegularSuites().getHighTier();
        // After previous(), the iterator's cursor sits just before the found phase. remove() then
        // drops that phase, and add() puts the replacement in the same position.
        ListIterator<BasePhase<? super HighTierContext>> inlineIdx = hsuite.findPhase(SubstratePriorityInliningPhase.class);
        SubstratePriorityInliningPhase pinline = (SubstratePriorityInliningPhase) inlineIdx.previous();

        // The replacement keeps the settings of the found phase but decides inlining with an
        // oracle that looks up each method's hot context.
        SubstratePriorityInliningPhase newPh = new SubstratePriorityInliningPhase(
                        pinline, new ContextAwareInlineOracle(universe, hotContexts::get),
                        profilesLookup);

        inlineIdx.remove();
        inlineIdx.add(newPh);

        // The pre-compilation phase is prepended, so it runs first in the high tier; the
        // duplication phase is appended, so it runs last in the low tier.
        hsuite.prependPhase(new BeforeHotCallerCompilationPhase(universe, hotContexts::get, profilesLookup));
        getRegularSuites().getLowTier().appendPhase(new HotMethodDuplicationPhase(hotContexts::get));
    }

    private void buildColdSuites() {
        // Deferring is turned off first, so every compile requested from now on takes the base
        // path directly.
        deferring = false;
        createSuites();
        // Suites are rebuilt and then copied, so the removals below change only the cold copy and
        // never the regular suites.
        coldSuites = getRegularSuites().copy();

        // removeSubTypePhases also removes subclasses of each listed phase, so enterprise variants
        // are removed along with them.
        PhaseSuite<HighTierContext> hSuite = coldSuites.getHighTier();
        /*
         * Cold compilations drop the hot inlining phase and the performance related phases.
         */
        hSuite.removeSubTypePhases(SubstratePriorityInliningPhase.class);

        /* Remove Partial Escape Analysis and other performance related phases */
        hSuite.removeSubTypePhases(PartialEscapePhase.class);
        hSuite.removeSubTypePhases(DuplicationPhase.class);
        hSuite.removeSubTypePhases(EnterpriseGVNPhase.class);
        hSuite.removeSubTypePhases(PullThroughPhiPhase.class);
        hSuite.removeSubTypePhases(EnterpriseGVNPhase.class);

        /* Loop transforms */
        hSuite.removeSubTypePhases(LoopPeelingPhase.class);
        hSuite.removeSubTypePhases(LoopUnswitchingPhase.class);
        hSuite.removeSubTypePhases(LoopFullUnrollPhase.class);
        hSuite.removeSubTypePhases(EnterprisePartialUnrollPhase.class);

        // The mid tier drops loop rotation, unrolling, strip mining, peeling, unswitching, GVN and
        // the duplication-style phases.
        PhaseSuite<MidTierContext> mSuite = coldSuites.getMidTier();
        /* Loop rotation, partial unrolling and strip mining */
        mSuite.removeSubTypePhases(LoopRotationPhase.class);
        mSuite.removeSubTypePhases(LoopPartialUnrollPhase.class);

        mSuite.removeSubTypePhases(NonCountedStripMiningPhase.class);
        mSuite.removeSubTypePhases(CountedStripMiningPhase.class);
        mSuite.removeSubTypePhases(LoopPeelingPhase.class);

        /* Loop transforms */
        mSuite.removeSubTypePhases(EnterpriseGVNPhase.class);
        mSuite.removeSubTypePhases(LoopUnswitchingPhase.class);
        mSuite.removeSubTypePhases(EnterprisePartialUnrollPhase.class);
        mSuite.removeSubTypePhases(LoopFullUnrollPhase.class);

        /* Remove other performance related phases */
        mSuite.removeSubTypePhases(PullThroughPhiPhase.class);
        mSuite.removeSubTypePhases(GuardHoistingLoopDuplicationPhase.class);

    }

    /**
     * Methods outside the profile tree that are invoked rarely are compiled with the cold suites.
     */
    @Override
    protected Suites createSuitesForRegularCompile(StructuredGraph graph, Suites suites) {
        // Cold suites are used only if every condition holds: PGO is on, aggressive cold
        // optimization is off, the cold suites exist, and the method has no tree node. Its call
        // count must also be at or under the limit; with the limit at 3, a count of 2 is cold.
        if (PGOFeature.isPGOEnabled() &&
                        !(boolean) AotInlinerOptions.AggressiveColdCodeOptimizations.getValue(graph.getOptions()) &&
                        coldSuites != null &&
                        graph.method() != null &&
                        !profileTree.containsMethod((HostedMethod) graph.method()) &&
                        this.callCountOf(graph) <= (int) AotInlinerOptions.ColdCodeMaxInvocations.getValue(graph.getOptions())) {
            return coldSuites;
        }
        return super.createSuitesForRegularCompile(graph, suites);
    }

    /**
     * Returns the call count found in the {@linkplain #profilesLookup profiles}, or 0 if the method
     * is not profiled.
     */
    private Long callCountOf(StructuredGraph graph) {
        // An absent profile, or a profile not in the profiled state, gives 0, so unprofiled
        // methods always pass the count check.
        return profilesLookup.getCallCountProfile((HostedMethod) graph.method())
                        .map(cc -> cc.getProfileState().isProfiled() ? cc.getCount() : 0L)
                        .orElse(0L);
    }

    /**
     * Stores the method in its call tree node, registers the node as the method's hot context and
     * queues the method for a hot compilation.
     */
    public void scheduleHotMethod(HostedMethod method) {
        CallTree<ProfiledMethodSlot>.CallNode someSubRoot = profileTree.getNode(method);
        someSubRoot.getData().setMethod(method);
        // The assert requires that each method is scheduled at most once as a tree root.
        CallTree<ProfiledMethodSlot>.CallNode nth = hotContexts.putIfAbsent(method, someSubRoot);
        assert nth == null;
        ensureCompiled(method, new HotCallerReason());
    }

    /**
     * Mutable container for the hosted method of a call tree node.
     */
    public static final class ProfiledMethodSlot {
        /**
         * Guarded by synchronized accessors, because the same node can be read and written by
         * parallel compiles.
         */
        private HostedMethod method;

        public synchronized HostedMethod getMethod() {
            return method;
        }

        public synchronized void setMethod(HostedMethod method) {
            this.method = method;
        }
    }

    public static class HotCallerReason extends CompileReason {
        /**
         * The queue uses instanceof checks on this type to tell hot-caller compiles apart from all
         * others.
         */
        @SuppressWarnings("null")
        public HotCallerReason() {
            super(null);
        }

        @Override
        public String toString() {
            return "hot caller";
        }
    }

    /**
     * Compilation specific global profile provider.
     */
    final class InlinerGlobalProfile implements StructuredGraph.GlobalProfileProvider {

        private final StructuredGraph graph;
        private final CompileReason reason;

        InlinerGlobalProfile(StructuredGraph g, CompileReason reason) {
            this.graph = g;
            this.reason = reason;
        }

        /**
         * Returns the global self time percentage for the method being compiled.
         */
        public double getGlobalSelfTimePercent() {
            // Self samples are the node's total minus the totals of child nodes reached from this
            // graph's invokes. Example: a total of 1000 with children of 300 and 200 leaves 500;
            // with 10000 tree samples this returns 0.05, a fraction and not a percentage.
            ResolvedJavaMethod method = graph.method();
            assert method instanceof HostedMethod;
            CallTree<ProfiledMethodSlot>.CallNode node = hotContexts.get(method);
            // Methods without a hot context, which is every method compiled outside the hot round,
            // report 0.
            if (node == null) {
                return 0;
            }
            long selfCount = node.getTotalCount();

            for (Invoke invoke : graph.getInvokes()) {
                assert invoke.getTargetMethod() instanceof HostedMethod;
                HostedMethod targetMethod = (HostedMethod) invoke.getTargetMethod();
                CallTree<ProfiledMethodSlot>.CallNode callee = node.findChild(invoke.asNode().getNodeSourcePosition(), targetMethod);
                HostedMethod hMethod = (HostedMethod) method;
                // A recursive call to the same wrapped method is not subtracted, since its samples
                // belong to the method itself.
                if (callee != null && !Objects.equals(targetMethod.wrapped, hMethod.wrapped)) {
                    selfCount -= callee.getTotalCount();
                }
            }
            // A negative remainder is clamped to 0 before it is divided by the tree's total
            // samples.
            return Math.max(selfCount, 0d) / profileTree.getTotalSamples();
        }

        @Override
        public boolean hotCaller() {
            return reason instanceof HotCallerReason;
        }
    }

    protected void customizeGraph(StructuredGraph g, CompileReason reason) {
        // Each graph gets its own provider, bound to that graph and the reason it is compiled for.
        g.setGlobalProfileProvider(new InlinerGlobalProfile(g, reason));
    }
}
