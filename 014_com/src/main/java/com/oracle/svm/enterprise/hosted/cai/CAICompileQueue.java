/*
 * Compiles native-image methods in two passes driven by a sampled prefix tree of call contexts.
 * The hot pass starts from the tree's entry points and follows only direct calls whose context in
 * the tree is hot, recording each such method's cursor in methodContextMap; every other compile
 * request is parked in coldCompilationUnits. The parked requests are then replayed, and the base
 * queue finishes compilation conventionally. The shared cursor map feeds the swapped-in inlining,
 * duplication and profile components, and a MethodClassifier picks which non-hot methods get
 * size-oriented cold suites. setHotMode must run before hot scheduling and setColdMode before cold
 * scheduling, since shouldTreatAsCold stays false until the cold suites exist.
 */
package com.oracle.svm.enterprise.hosted.cai;

import com.oracle.graal.compiler.enterprise.EnterpriseHighTier;
import com.oracle.graal.duplication.phases.PullThroughPhiPhase;
import com.oracle.graal.duplication.phases.simulation.DuplicationOptions;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.enterprise.hosted.code.EnterpriseCompileQueue;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeCountPhase;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeInfoPhase;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.BeforeHotCallerCompilationPhase;
import com.oracle.svm.enterprise.hosted.phases.HotMethodDuplicationPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstrateInliningProvider;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.NativeImageGenerator;
import com.oracle.svm.hosted.SubstrateBytecodeHandlerStub;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.hosted.pltgot.PLTGOTOptions;
import com.oracle.svm.core.option.HostedOptionValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import jdk.graal.compiler.truffle.HostMethodInfo;
import jdk.graal.compiler.truffle.host.TruffleHostEnvironment;
import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.code.site.Call;
import jdk.vm.ci.code.site.Infopoint;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.nativeimage.ImageSingletons;

public final class CAICompileQueue extends EnterpriseCompileQueue {

    /**
     * Format pattern handed to format() when logging entry points and cold methods.
     */
    private static final String METHOD_FORMAT = "%H.%n";

    private static final String CAI_COMPILE_QUEUE = "CAICompileQueue";

    /**
     * Sampled call-context tree; registered as an image singleton in the constructor so other
     * image-build code can look it up.
     */
    private final PrefixTree tree;
    /**
     * Cursor of each method compiled as a hot root, written by compileEntryPoint and
     * directCallHotOrCold before the method is scheduled. Phases and the profile provider read it
     * through methodContextMap::get, and getCustomizedOptions uses membership to select hot
     * options. It is concurrent because compile tasks run on the executor.
     */
    private final ConcurrentMap<HostedMethod, PrefixTree.Cursor> methodContextMap;
    private final PGOProfilesLookup pgoProfiles;
    /**
     * Cold units collected during compile. Keys are: compilation units, values are a set of reasons
     * why this compilation unit was to be compiled.
     */
    private final Map<HostedMethod, Set<CompileReason>> coldCompilationUnits;

    private final DebugContext debug;

    /**
     * Roots of hot subtrees containing more than this ratio of total sample count will be treated
     * as hot.
     */
    private final double hotContextRatioThreshold;

    /**
     * True only during the hot pass; ensureCompiled routes on it, and
     * createSuitesForRegularCompile skips the regular-decision notification while it is set.
     */
    private boolean isOnHotCallerPath;

    /** Use conservative optimizations for cold code. */
    private final boolean coldCompilationEnabled;

    /**
     * Null until setColdMode builds it; while null, shouldTreatAsCold answers false, so no method
     * is compiled as cold during the hot pass.
     */
    private Suites coldRegularSuites;

    /**
     * Decides coldness in shouldTreatAsCold; it is also appended to the policy list when it
     * implements CompileQueue.Policy.
     */
    private final MethodClassifier methodClassifier;

    public CAICompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse universe, RuntimeConfiguration runtimeConfiguration, Boolean deoptimizeAll,
                    PGOProfilesLookup pgoProfiles, PrefixTree tree,
                    List<CompileQueue.Policy> policies, boolean coldCompilationEnabled, MethodClassifier methodClassifier) {
        super(debug, featureHandler, universe, runtimeConfiguration, deoptimizeAll, addMethodClassifierPolicy(policies, methodClassifier));
        this.methodContextMap = new ConcurrentHashMap<>();
        this.coldCompilationUnits = new ConcurrentHashMap<>();
        this.coldCompilationEnabled = coldCompilationEnabled;

        this.pgoProfiles = pgoProfiles;
        this.tree = tree;
        this.debug = debug;
        // Fraction of the tree's total sample count above which a subtree counts as hot; passed to
        // Cursor.isHot and to the duplication phase.
        this.hotContextRatioThreshold = CAICompileQueueOptions.CAIHotContextsRatio.getValue(debug.getOptions());

        ImageSingletons.add(PrefixTree.class, this.tree);

        this.methodClassifier = methodClassifier;

        logEntryPoints();
    }

    /**
     * Copies the caller's list so it is left unchanged, appends the classifier only when it is
     * also a policy, and returns a read-only view. The notify loops then see it like any other
     * policy.
     */
    private static List<CompileQueue.Policy> addMethodClassifierPolicy(List<CompileQueue.Policy> originalPolicies, MethodClassifier methodClassifier) {
        List<CompileQueue.Policy> policies = new ArrayList<>(originalPolicies);
        if (methodClassifier instanceof CompileQueue.Policy methodClassiferPolicy) {
            policies.add(methodClassiferPolicy);
        }
        return Collections.unmodifiableList(policies);
    }

    /**
     * Logs through the debug scope only; no compilation state changes here.
     */
    private void logEntryPoints() {
        try (DebugContext.Scope scope = debug.scope(CAI_COMPILE_QUEUE)) {
            if (tree.entryPoints().isEmpty()) {
                debug.log("[%s] No entry points in prefix tree.%n", CAI_COMPILE_QUEUE);
            }
            for (AnalysisMethod entryPoint : tree.entryPoints().keySet()) {
                debug.log("[%s] Prefix Tree Entry Point: %s.%n", CAI_COMPILE_QUEUE, entryPoint.format(METHOD_FORMAT));
            }
        }
    }

    @Override
    protected OptionValues getCustomizedOptions(HostedMethod method, DebugContext debugContext) {
        OptionValues compileOptions = super.getCustomizedOptions(method, debugContext);

        // A cold decision wins over hot context. Methods without a tree context keep the base
        // options, and only hot roots reach the copied map below.
        if (shouldTreatAsCold(method, debugContext.getOptions())) {
            return addColdMethodOptions(compileOptions);
        } else if (!methodContextMap.containsKey(method)) {
            return compileOptions;
        }

        // Works on a fresh copy so the shared base OptionValues is never modified; when aggressive
        // hot optimization is off, the copy is returned with identical contents.
        var map = compileOptions.getMap();
        var newOptionMap = OptionValues.newOptionMap();
        newOptionMap.putAll(map);
        // Replaces the priority inliner's tuning knobs with the hot-compilation values from
        // CAICompileQueueOptions.
        if (CAICompileQueueOptions.CAIAggressivelyOptimizeHot.getValue(compileOptions)) {
            newOptionMap.put(PriorityInliningPhase.Options.BaseTargetSpending, CAICompileQueueOptions.HotCompilationBaseTargetSpending.getValue());
            newOptionMap.put(PriorityInliningPhase.Options.CompilerNodePenaltyCoefficient, CAICompileQueueOptions.HotCompilationCompilerNodePenaltyCoefficient.getValue());
            newOptionMap.put(PriorityInliningPhase.Options.CutoffCodeSizePenaltyCoefficient, CAICompileQueueOptions.HotCompilationCutoffCodeSizePenaltyCoefficient.getValue());
            newOptionMap.put(PriorityInliningPhase.Options.ExpansionInertiaBaseValue, CAICompileQueueOptions.HotCompilationExpansionInertiaBaseValue.getValue());
            newOptionMap.put(PriorityInliningPhase.Options.LargeChildrenCountPenaltyCoefficient, CAICompileQueueOptions.HotCompilationLargeChildrenCountPenaltyCoefficient.getValue());
            newOptionMap.put(PriorityInliningPhase.Options.MaxPolymorphicDispatches, CAICompileQueueOptions.HotCompilationMaxPolymorphicDispatches.getValue());
            newOptionMap.put(PriorityInliningPhase.Options.MinPolymorphicDispatchProbability, CAICompileQueueOptions.HotCompilationMinPolymorphicDispatchProbability.getValue());
            newOptionMap.put(PriorityInliningPhase.Options.RelativeBenefitInliningCoefficient, CAICompileQueueOptions.HotCompilationRelativeBenefitInliningCoefficient.getValue());
            newOptionMap.put(PriorityInliningPhase.Options.SmallRootIrPenaltyCoefficient, CAICompileQueueOptions.HotCompilationSmallRootIrPenaltyCoefficient.getValue());
            newOptionMap.put(PriorityInliningPhase.Options.TypicalGraphSize, CAICompileQueueOptions.HotCompilationTypicalGraphSize.getValue());
            newOptionMap.put(PriorityInliningPhase.Options.TypicalGraphSizeInvokeBonus, CAICompileQueueOptions.HotCompilationTypicalGraphSizeInvokeBonus.getValue());

            // More escape analysis iterations for hot code.
            newOptionMap.put(EnterpriseHighTier.Options.EnterpriseEAIterations, 4);

            // More aggressive duplication and loop unswitching for hot code.
            newOptionMap.put(DuplicationOptions.DuplicationBudgetFactor, 2.0);
            newOptionMap.put(PullThroughPhiPhase.Options.PullThroughPhiCodeSizeIncrease, 2.0);
            newOptionMap.put(GraalOptions.LoopMaxUnswitch, 4);
            newOptionMap.put(DefaultLoopPolicies.Options.LoopUnswitchMaxIncrease, 4000);
            newOptionMap.put(DefaultLoopPolicies.Options.LoopUnswitchTrivial, 40);
            newOptionMap.put(DefaultLoopPolicies.Options.LoopUnswitchFrequencyBoost, 40.0);
            newOptionMap.put(DefaultLoopPolicies.Options.DefaultLoopFrequency, 1000.0);
            newOptionMap.put(DefaultLoopPolicies.Options.DefaultUnswitchFactor, 0.9);
        }

        return new OptionValues(newOptionMap);
    }

    @Override
    protected void compileAll() throws InterruptedException {
        // First, schedule per-context entry points for compilation based on PrefixTree
        setHotMode();
        // Hot compile tasks call ensureCompiled while isOnHotCallerPath is true, so callees
        // reached only through non-hot edges end up in coldCompilationUnits instead of being
        // compiled.
        runOnExecutor(this::scheduleSampledEntryPoints);

        // Second, scheduling of hot methods causes root call targets to be discovered
        // and classified as hot based on the sampling information from prefix tree.
        // Decisions of other methods are postponed until we hit a call site
        // annotated with hot context. Methods are stored into coldCompilationUnits set during this
        // phase.
        // After compilation of hot entry points completes, we switch to conventional
        // compilation.
        setColdMode();
        // Replays the parked requests through the base ensureCompiled, now that the flag is
        // cleared and the cold suites exist.
        runOnExecutor(this::scheduleColdTasks);

        // Anything still not scheduled is handled by the base queue in conventional mode.
        super.compileAll();
    }

    /**
     * Reasons are kept per method in a concurrent set, so concurrent tasks can add safely. Each
     * stored reason later produces its own base ensureCompiled call.
     */
    private void addColdCompilationUnit(HostedMethod method, CompileReason reason) {
        coldCompilationUnits.computeIfAbsent(method, key -> Collections.newSetFromMap(new ConcurrentHashMap<>())).add(reason);
    }

    /**
     * Routing switch: in the hot pass requests are filtered, afterwards they go straight to the
     * base queue.
     */
    @Override
    protected void ensureCompiled(HostedMethod method, CompileReason reason) {
        if (isOnHotCallerPath) {
            hotModeEnsureCompiled(method, reason);
        } else {
            super.ensureCompiled(method, reason);
        }
    }

    /**
     * Only HotCallerReason requests compile immediately, and policies hear onDecideHot before
     * scheduling. Any other request made during the hot pass, including those issued by the base
     * class, is deferred as cold.
     */
    private void hotModeEnsureCompiled(HostedMethod method, CompileReason reason) {
        if (reason instanceof HotCallerReason) {
            notifyOnDecideHot(method);
            super.ensureCompiled(method, reason);
        } else {
            addColdCompilationUnit(method, reason);
        }
    }

    /**
     * Policy hooks for the three outcomes. onDecideHot comes from hotModeEnsureCompiled, and
     * onDecideRegular and onDecideCold come from createSuitesForRegularCompile.
     */
    public abstract static class Policy extends CompileQueue.Policy {
        public Policy(HostedUniverse universe) {
            super(universe);
        }

        public abstract void onDecideHot(HostedMethod method);

        public abstract void onDecideRegular(HostedMethod method);

        public abstract void onDecideCold(HostedMethod method);
    }

    private void notifyOnDecideHot(HostedMethod method) {
        for (CompileQueue.Policy policy : policies) {
            if (policy instanceof Policy caiPolicy) {
                caiPolicy.onDecideHot(method);
            }
        }
    }

    /**
     * Only results compiled as hot roots split their callees by context; cold and regular results
     * use the base handling.
     */
    @Override
    protected void ensureCalleesCompiled(HostedMethod method, CompileReason reason, CompilationResult result) {
        if (reason instanceof HotCallerReason) {
            ensureCalleesOfHotCallerAreCompiled(method, reason, result);
        } else {
            super.ensureCalleesCompiled(method, reason, result);
        }
    }

    private void ensureCalleesOfHotCallerAreCompiled(HostedMethod method, CompileReason reason, CompilationResult result) {
        // The printer is built with the same customized options the method was compiled with.
        CompilationCalleePrinter printer = CompilationCalleePrinter.create(method, getCustomizedOptions(method, debug));

        separateHotAndColdCallees(method, reason, result, printer);

        // Method-reference constants in the result are scheduled by the base helper rather than
        // classified here.
        ensureCompiledForMethodRefConstants(method, reason, result);

        printer.print();
    }

    /**
     * Direct or dynamically resolved calls are classified through the prefix tree. A virtual call
     * with a known implementation set parks every implementation as cold, so virtual edges never
     * produce hot roots. Calls with a null target or no implementations are ignored. The position
     * is null when the call has no debug info.
     */
    private void separateHotAndColdCallees(HostedMethod method, CompileReason reason, CompilationResult result, CompilationCalleePrinter printer) {
        forAllCallInfopoints(result, call -> {
            BytecodePosition position = call.debugInfo != null ? call.debugInfo.getBytecodePosition() : null;
            HostedMethod callTarget = (HostedMethod) call.target;
            if (call.direct || isDynamicallyResolvedCall(result, call)) {
                directCallHotOrCold(method, reason, position, callTarget, printer);
            } else if (callTarget != null && callTarget.getImplementations() != null) {
                printer.indirectCallees(position, callTarget);
                for (HostedMethod impl : callTarget.getImplementations()) {
                    addColdCompilationUnit(impl, new VirtualCallReason(method, callTarget, reason));
                }
            }
        });
    }

    /**
     * Only Call infopoints are passed on; other infopoints in the result are skipped.
     */
    private static void forAllCallInfopoints(CompilationResult result, Consumer<Call> consumer) {
        for (Infopoint infopoint : result.getInfopoints()) {
            if (!(infopoint instanceof Call call)) {
                continue;
            }
            consumer.accept(call);
        }
    }

    private void directCallHotOrCold(HostedMethod compilationRoot, CompileReason reason, BytecodePosition position, HostedMethod callee, CompilationCalleePrinter printer) {
        // The root always has an entry, because every HotCallerReason request is preceded by a put
        // into methodContextMap.
        PrefixTree.Cursor compilationRootContext = methodContextMap.get(compilationRoot);
        PrefixTree.Cursor calleeContext = compilationRootContext.findForMethod(position, callee);

        // Hot only if the tree has a child context at this call position, that context's method
        // equals the callee, and its subtree exceeds the ratio threshold; failing any check makes
        // the callee cold.
        if (calleeContext != null && calleeMatchesContext(callee, calleeContext) && calleeContext.isHot(hotContextRatioThreshold)) {
            printer.hotCallee(position, callee);
            calleeContext.updateState(callee, PrefixTree.State.HOT_ROOT);

            // The put happens before scheduling so the callee's compile, phases and later callee
            // splitting find its context. A later hot edge to the same callee replaces the stored
            // cursor.
            methodContextMap.put(callee, calleeContext);
            ensureCompiled(callee, new HotCallerReason());
        } else {
            addColdCompilationUnit(callee, new DirectCallReason(compilationRoot, reason));
            printer.coldCallee(position, callee);
            // A callee with no context in the tree gets no state update.
            if (calleeContext != null) {
                calleeContext.updateState(callee, PrefixTree.State.COLD_ROOT);
            }
        }
    }

    /**
     * Catches a cursor at the call position whose method differs from the resolved callee; the
     * mismatch is logged and treated as cold.
     */
    private static boolean calleeMatchesContext(HostedMethod callee, PrefixTree.Cursor calleeContext) {
        boolean equals = callee.wrapped.equals(calleeContext.getMethod());
        if (!equals) {
            DebugContext.forCurrentThread().log("[CAICompileQueue] Callee context does not match callee.");
        }
        return equals;
    }

    /**
     * Entry-point keys are analysis methods and are mapped to hosted methods through the universe
     * before scheduling.
     */
    private void scheduleSampledEntryPoints() {
        for (Map.Entry<AnalysisMethod, PrefixTree.Node> entry : tree.entryPoints().entrySet()) {
            compileEntryPoint(universe.lookup(entry.getKey()), entry.getValue());
        }
    }

    /**
     * Uses the base ensureCompiled directly so the requests are never re-parked; the map is
     * emptied afterwards so the same requests are not replayed again.
     */
    private void scheduleColdTasks() {
        coldCompilationUnits.forEach((method, compileReasons) -> {
            for (CompileReason reason : compileReasons) {
                super.ensureCompiled(method, reason);
            }
        });
        coldCompilationUnits.clear();
    }

    private void setHotMode() {
        isOnHotCallerPath = true;
        modifyHotSuites();
    }

    /**
     * Prefers the call-edge-count phase and falls back to the call-edge-info phase. It returns
     * null when neither is in the low tier.
     */
    private static ListIterator<BasePhase<? super LowTierContext>> getLowTierCallEdgePosition(PhaseSuite<LowTierContext> lowTier) {
        var position = lowTier.findPhase(CalculateCallEdgeCountPhase.class);

        return position != null
                        ? position
                        : lowTier.findPhase(CalculateCallEdgeInfoPhase.class);
    }

    /**
     * Rewrites the regular suites for hot compilation: the priority inliner's provider resolves
     * contexts from methodContextMap, a pre-pass phase runs first in the high tier, and hot-method
     * duplication is inserted according to the PLT/GOT setting.
     */
    private void modifyHotSuites() {
        PhaseSuite<HighTierContext> highTier = getRegularSuites().getHighTier();

        var position = highTier.findPhase(SubstratePriorityInliningPhase.class);
        // findPhase leaves the iterator just past the match. previous() steps back onto the
        // inlining phase, so remove() and add() swap it in the same slot.
        SubstratePriorityInliningPhase oldPhase = (SubstratePriorityInliningPhase) position.previous();
        // The replacement is built from the old phase plus a provider that resolves contexts from
        // methodContextMap.
        SubstratePriorityInliningPhase newPhase = new SubstratePriorityInliningPhase(oldPhase, new SubstrateInliningProvider(universe, methodContextMap::get), pgoProfiles);
        position.remove();
        position.add(newPhase);

        BeforeHotCallerCompilationPhase beforeHotCompilationPhase = new BeforeHotCallerCompilationPhase(universe, methodContextMap::get, pgoProfiles);
        highTier.prependPhase(beforeHotCompilationPhase);

        if (!PLTGOTOptions.EnablePLTGOT.getValue()) {
            /*
             * Add HotMethodDuplicationPhase to the low tier before the call edge phase, or at the
             * end if there is none.
             */
            HotMethodDuplicationPhase<LowTierContext> hotMethodDuplicationPhase = new HotMethodDuplicationPhase<>(methodContextMap::get, hotContextRatioThreshold);
            var lowTier = getRegularSuites().getLowTier();
            var lowTierCallEdgePosition = getLowTierCallEdgePosition(lowTier);
            if (lowTierCallEdgePosition == null) {
                lowTier.appendPhase(hotMethodDuplicationPhase);
            } else {
                // Stepping back makes add() insert the duplication phase before the call-edge
                // phase instead of after it.
                lowTierCallEdgePosition.previous();
                lowTierCallEdgePosition.add(hotMethodDuplicationPhase);
            }
        } else {
            /*
             * With PLT/GOT, HotMethodDuplicationPhase goes into the high tier before the lowering
             * phase.
             */
            HotMethodDuplicationPhase<HighTierContext> hotMethodDuplicationPhase = new HotMethodDuplicationPhase<>(methodContextMap::get, hotContextRatioThreshold);
            var loweringPhaseIter = highTier.findPhase(HighTierLoweringPhase.class);
            // previousIndex() is the lowering phase's own index, so insertion puts the duplication
            // phase directly ahead of it.
            highTier.insertAtIndex(loweringPhaseIter.previousIndex(), hotMethodDuplicationPhase);
        }
    }

    /**
     * Copies the base options and applies the code-size configuration. Vectorization is never
     * disabled here, while loop optimizations and partial escape analysis are turned off unless
     * their CAI options ask to keep them for cold code.
     */
    private static OptionValues addColdMethodOptions(OptionValues baseOptions) {
        EconomicMap<OptionKey<?>, Object> coldOptions = EconomicMap.create(baseOptions.getMap());

        boolean disableVectorization = false;
        boolean disabledLoopOptimizations = !CAICompileQueueOptions.CAIOptimizeLoopsInColdCode.getValue();
        boolean disablePEA = !CAICompileQueueOptions.CAIPartialEscapeAnalyzeColdCode.getValue();
        SubstrateEnterpriseOptions.configureOptimizeForCodeSize(coldOptions, disableVectorization, disabledLoopOptimizations, disablePEA);

        return new OptionValues(coldOptions);
    }

    /**
     * Order matters: the flag is cleared, suites are recreated, and cold suites are built from the
     * hosted options plus cold options. They then receive the regular modifications with priority
     * inlining stripped out, so cold code never gets priority inlining.
     */
    private void setColdMode() {
        isOnHotCallerPath = false;
        createSuites();
        OptionValues options = addColdMethodOptions(HostedOptionValues.singleton().get());
        coldRegularSuites = NativeImageGenerator.createSuites(featureHandler, runtimeConfig, true, options);
        modifyRegularSuites(coldRegularSuites);
        PhaseSuite<HighTierContext> highTier = coldRegularSuites.getHighTier();
        highTier.removeSubTypePhases(SubstratePriorityInliningPhase.class);
    }

    /**
     * Cold methods get the shared cold suites and an onDecideCold notice. Other methods get the
     * base suites, with onDecideRegular only outside the hot pass, since hot roots were already
     * announced.
     */
    @Override
    protected Suites createSuitesForRegularCompile(StructuredGraph graph, Suites originalSuites) {
        if (shouldTreatAsCold((HostedMethod) graph.method(), graph.getOptions())) {
            notifyOnDecideCold((HostedMethod) graph.method());
            return coldRegularSuites;
        }
        if (!isOnHotCallerPath) {
            notifyOnDecideRegular((HostedMethod) graph.method());
        }
        return super.createSuitesForRegularCompile(graph, originalSuites);
    }

    private void notifyOnDecideRegular(HostedMethod method) {
        for (CompileQueue.Policy policy : policies) {
            if (policy instanceof Policy caiPolicy) {
                caiPolicy.onDecideRegular(method);
            }
        }
    }

    private void notifyOnDecideCold(HostedMethod method) {
        for (CompileQueue.Policy policy : policies) {
            if (policy instanceof Policy caiPolicy) {
                caiPolicy.onDecideCold(method);
            }
        }
    }

    /**
     * Each check can only veto: cold compilation off, aggressive cold optimization requested, cold
     * suites not built yet, or a bytecode handler stub. Only after all of these does the
     * classifier decide.
     */
    private boolean shouldTreatAsCold(HostedMethod method, OptionValues options) {
        if (!coldCompilationEnabled) {
            return false;
        }
        if (CAICompileQueueOptions.CAIAggressiveColdCodeOptimizations.getValue(options)) {
            return false;
        }
        if (coldRegularSuites == null) {
            return false;
        }
        if (isBytecodeHandlerStub(method)) {
            return false;
        }
        return methodClassifier.isCold(method);
    }

    private static boolean isBytecodeHandlerStub(HostedMethod method) {
        /* Bytecode handler stubs are never compiled as cold code. */
        return method.wrapped.wrapped instanceof SubstrateBytecodeHandlerStub;
    }

    /**
     * Puts a compile task for a root of a hot subtree into execution queue.
     */
    private void compileEntryPoint(HostedMethod method, PrefixTree.Cursor node) {
        // State and context are recorded before scheduling, so the compile task and its phases
        // find the cursor; the assertion expects each entry point to be scheduled once.
        node.updateState(method, PrefixTree.State.HOT_ROOT);
        PrefixTree.Cursor previousValue = methodContextMap.putIfAbsent(method, node);
        assert previousValue == null;

        ensureCompiled(method, new HotCallerReason());
    }

    /**
     * The marker that makes hotModeEnsureCompiled compile immediately and ensureCalleesCompiled
     * split callees by context; null is passed as the parent reason.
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

    /** Sampling-based method execution time estimation. */
    final class SamplingBasedGlobalProfileProvider implements StructuredGraph.GlobalProfileProvider {

        private final StructuredGraph graph;

        private final CompileReason reason;

        SamplingBasedGlobalProfileProvider(StructuredGraph graph, CompileReason reason) {
            this.graph = graph;
            this.reason = reason;
        }

        /**
         * Returns a fraction of the tree's total samples, not a percentage. Own samples are the
         * node's subtree count minus the subtree counts of child contexts matched at each invoke,
         * skipping self-recursive targets. For example, a subtree of 1000 with children of 300 and
         * 500 in a tree of 10000 gives 200 / 10000 = 0.02. Methods without a context give 0.
         */
        public double getGlobalSelfTimePercent() {
            ResolvedJavaMethod method = graph.method();
            assert method instanceof HostedMethod;
            PrefixTree.Cursor node = methodContextMap.get(method);
            if (node == null) {
                return 0;
            }
            long subtree = node.getSubtreeCount();
            /* Subtract subtree time of methods called from this method. */
            for (Invoke invoke : graph.getInvokes()) {
                assert invoke.getTargetMethod() instanceof HostedMethod;
                HostedMethod targetMethod = (HostedMethod) invoke.getTargetMethod();
                PrefixTree.Cursor child = node.findForMethod(invoke.asNode().getNodeSourcePosition(), targetMethod);
                if (child != null && !Objects.equals(targetMethod.wrapped, ((HostedMethod) method).wrapped)) {
                    subtree -= child.getSubtreeCount();
                }
            }
            // The clamp keeps the result at zero or above when the child counts subtracted exceed
            // the node's own subtree count.
            return Math.max(subtree, 0) / (double) tree.getTotalTreeCount();
        }

        @Override
        public boolean hotCaller() {
            // Lets the compiler know whether this graph is being compiled as a hot root.
            return reason instanceof HotCallerReason;
        }
    }

    /**
     * Classifies methods for shouldTreatAsCold.
     */
    public interface MethodClassifier {
        boolean isCold(HostedMethod method);
    }

    /**
     * Every graph compiled by this queue gets a sampling-based profile provider that carries its
     * compile reason.
     */
    protected void customizeGraph(StructuredGraph graph, CompileReason reason) {
        graph.setGlobalProfileProvider(new SamplingBasedGlobalProfileProvider(graph, reason));
    }

    public static final class AbsoluteCallCountMethodClassifier implements MethodClassifier {

        private final PGOProfilesLookup pgoProfiles;
        private final PrefixTree tree;
        private final long absoluteCallCountThreshold;

        public AbsoluteCallCountMethodClassifier(PGOProfilesLookup pgoProfiles, PrefixTree tree, long absoluteCallCountThreshold) {
            this.pgoProfiles = pgoProfiles;
            this.tree = tree;
            this.absoluteCallCountThreshold = absoluteCallCountThreshold;
        }

        @Override
        public boolean isCold(HostedMethod method) {
            // Cold only if the profiled call count, zero when there is no profile, is at or below
            // the threshold and the method is absent from the prefix tree. With a threshold of 0,
            // an unprofiled method outside the tree is cold.
            return pgoProfiles.getCallCountOrZero(method) <= absoluteCallCountThreshold && !tree.hasMethod(method);
        }
    }

    public static final class CombinedCountDistributionMethodClassifier extends CompileQueue.Policy implements MethodClassifier {

        private static final String COMBINED_COUNT_DISTRIBUTION_METHOD_CLASSIFIER = "CombinedCountDistributionMethodClassifier";
        private final HostedUniverse universe;
        private final PGOProfilesLookup pgoProfiles;
        private final PrefixTree tree;
        private final DebugContext debug;
        private final double regularCompilationCoverage;
        /**
         * Filled once by determineColdMethods; until beforeCompile runs, isCold answers false for
         * every method.
         */
        private final EconomicSet<HostedMethod> coldMethods;

        public CombinedCountDistributionMethodClassifier(HostedUniverse universe, PGOProfilesLookup pgoProfiles, PrefixTree tree, DebugContext debug, double regularCompilationCoverage) {
            super(universe);
            this.universe = universe;
            this.pgoProfiles = pgoProfiles;
            this.tree = tree;
            this.debug = debug;
            this.regularCompilationCoverage = regularCompilationCoverage;
            this.coldMethods = EconomicSet.create();
        }

        public void beforeCompile() {
            determineColdMethods();
            if (CAICompileQueueOptions.CAIPrintColdMethods.getValue()) {
                printColdMethods(CAICompileQueueOptions.CAIPrintColdMethodsFilter.getValue());
            }
        }

        /**
         * Ranks methods by combined count, highest first, and marks as cold those beyond the
         * coverage share. For counts 600, 300, 80 and 20 (sum 1000) with coverage 0.9, the cut-off
         * is 900. The running sums 600, 900, 980 and 1000 make the last two cold, since 900 is not
         * above the cut-off. With a total of 0, nothing becomes cold.
         */
        private void determineColdMethods() {
            record MethodCombinedCount(HostedMethod method, Long count) {
            }

            List<MethodCombinedCount> combinedCounts = new ArrayList<>();
            long combinedCountSum = 0;
            for (HostedMethod method : universe.getMethods()) {
                // Call count plus total conditional-branch profile value, each zero when no
                // profile exists.
                long combinedCount = pgoProfiles.getCallCountOrZero(method) + pgoProfiles.getTotalConditionalProfileValueOrZero(method);
                combinedCounts.add(new MethodCombinedCount(method, combinedCount));
                combinedCountSum += combinedCount;
            }
            // The sort is stable, so methods with equal counts keep the universe's iteration
            // order.
            combinedCounts.sort(Comparator.comparing(MethodCombinedCount::count).reversed());
            // The product is truncated toward zero when converted to a long.
            long regularCombinedCountSum = (long) (regularCompilationCoverage * combinedCountSum);
            long currentCombinedCountSum = 0;

            for (MethodCombinedCount combinedCount : combinedCounts) {
                // The running sum grows before the exclusions below, so skipped methods still use
                // up coverage.
                currentCombinedCountSum += combinedCount.count();
                HostedMethod method = combinedCount.method();
                // Methods with a tree context, and Truffle bytecode interpreter switch methods,
                // are never marked cold.
                if (tree.hasMethod(method)) {
                    continue;
                }
                TruffleHostEnvironment env = TruffleHostEnvironment.get(method);
                if (env != null) {
                    HostMethodInfo info = env.getHostMethodInfo(method);
                    if (info.isBytecodeInterpreterSwitch()) {
                        continue;
                    }
                }
                if (currentCombinedCountSum > regularCombinedCountSum) {
                    coldMethods.add(method);
                }
            }
        }

        /**
         * Logs cold methods whose formatted name contains the filter; a null filter logs all of
         * them.
         */
        private void printColdMethods(String filterValue) {
            try (DebugContext.Scope scope = debug.scope(CAI_COMPILE_QUEUE)) {
                if (coldMethods.isEmpty()) {
                    debug.log("[%s][%s] No cold methods.", CAI_COMPILE_QUEUE, COMBINED_COUNT_DISTRIBUTION_METHOD_CLASSIFIER);
                }
                for (HostedMethod coldMethod : coldMethods) {
                    String methodString = coldMethod.format(METHOD_FORMAT);
                    if (filterValue != null && !methodString.contains(filterValue)) {
                        continue;
                    }
                    debug.log("[%s][%s] Cold Method: %s.", CAI_COMPILE_QUEUE, COMBINED_COUNT_DISTRIBUTION_METHOD_CLASSIFIER, methodString);
                }
            }
        }

        @Override
        public boolean isCold(HostedMethod method) {
            return coldMethods.contains(method);
        }
    }

}
