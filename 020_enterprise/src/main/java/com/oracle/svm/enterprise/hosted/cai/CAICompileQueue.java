package com.oracle.svm.enterprise.hosted.cai;

import com.oracle.graal.compiler.enterprise.EnterpriseHighTier;
import com.oracle.graal.duplication.phases.PullThroughPhiPhase;
import com.oracle.graal.duplication.phases.simulation.DuplicationSimulationOptions;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;
import com.oracle.svm.enterprise.hosted.cai.CallPrefixTree.CallContext;
import com.oracle.svm.enterprise.hosted.cai.CallPrefixTree.RootKind;
import com.oracle.svm.enterprise.hosted.code.EnterpriseCompileQueue;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeCountPhase;
import com.oracle.svm.enterprise.hosted.code.layout.CalculateCallEdgeInfoPhase;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.BeforeHotCallerCompilationPhase;
import com.oracle.svm.enterprise.hosted.phases.HotMethodDuplicationPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.HotCallContextLookup;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.NativeImageGenerator;
import com.oracle.svm.hosted.code.CompileQueue;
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
import org.graalvm.nativeimage.ImageSingletons;

/**
 * Compile queue that first compiles the hot methods of the {@link CallPrefixTree} with their call
 * contexts and then compiles the remaining methods.
 */
public final class CAICompileQueue extends EnterpriseCompileQueue {
	private static final String METHOD_FORMAT = "%H.%n";
	private static final String LOG_TAG = "CAICompileQueue";

	private final CallPrefixTree prefixTree;
	/**
	 * Maps each method compiled as a hot root to its call context in the prefix tree; read by the
	 * hot phases through hotEntries::get.
	 */
	private final ConcurrentMap<HostedMethod, CallPrefixTree.CallContext> hotEntries = new ConcurrentHashMap<>();
	private final PGOProfilesLookup pgoProfiles;
	/**
	 * Reasons collected while hot compilation defers other compiles; compiled in one batch by
	 * flushPendingReasons.
	 */
	private final Map<HostedMethod, Set<CompileReason>> pendingReasons = new ConcurrentHashMap<>();
	private final DebugContext debugContext;
	private final double hotContextsRatio;

	/**
	 * True from beginHotCompilation until createColdSuites; while set, only hot-caller
	 * compilations run right away.
	 */
	private boolean deferringCompiles;

	/**
	 * Compilation suites for cold code, i.e., methods with at most
	 * {@code CAIColdCodeMaxInvocations} profiled calls. These are built without
	 * {@link SubstratePriorityInliningPhase} and used by {@link #createSuitesForRegularCompile}.
	 */
	private Suites coldSuites;

	public CAICompileQueue(DebugContext debugContext, FeatureHandler featureHandler, HostedUniverse hUniverse,
						   RuntimeConfiguration runtimeConfiguration, Boolean deoptimizeAll, PGOProfilesLookup pgoProfiles,
						   List<CompileQueue.Policy> customPolicies) {
		super(debugContext, featureHandler, hUniverse, runtimeConfiguration, deoptimizeAll, customPolicies);
		this.pgoProfiles = pgoProfiles;
		this.prefixTree = new CallPrefixTree(pgoProfiles);
		this.debugContext = debugContext;
		this.hotContextsRatio = CAIOptions.CAIHotContextsRatio.getValue(debugContext.getOptions());
		ImageSingletons.add(CallPrefixTree.class, prefixTree);
		logEntryPoints();
	}

	private void logEntryPoints() {
		try (DebugContext.Scope scope = debugContext.scope(LOG_TAG)) {
			Map<AnalysisMethod, CallPrefixTree.CallContext> entryPoints = prefixTree.getEntryPoints();
			if (entryPoints.isEmpty()) {
				debugContext.log("[%s] No entry points in prefix tree.%n", LOG_TAG);
			}
			for (AnalysisMethod method : entryPoints.keySet()) {
				debugContext.log("[%s] Prefix Tree Entry Point: %s.%n", LOG_TAG, method.format(METHOD_FORMAT));
			}
		}
	}

	@Override
	protected OptionValues getCustomizedOptions(HostedMethod method, DebugContext debug) {
		OptionValues optionValues = super.getCustomizedOptions(method, debug);
		// Cold methods get default options even if they appear in hotEntries; the cold check only
		// passes once coldSuites exists.
		if (shouldUseColdSuites(method, debug.getOptions())) {
			return adjustedOptions(optionValues);
		}
		if (!hotEntries.containsKey(method)) {
			return optionValues;
		}
		// The options are copied so the hot overrides apply to this method only.
		EconomicMap<OptionKey<?>, Object> values = OptionValues.newOptionMap();
		values.putAll(optionValues.getMap());

		if (CAIOptions.UseHotCompilationOptions.getValue(optionValues)) {
			values.put(PriorityInliningPhase.Options.BaseTargetSpending,
					CAIOptions.HotCompilationBaseTargetSpending.getValue());
			values.put(PriorityInliningPhase.Options.CompilerNodePenaltyCoefficient,
					CAIOptions.HotCompilationCompilerNodePenaltyCoefficient.getValue());
			values.put(PriorityInliningPhase.Options.CutoffCodeSizePenaltyCoefficient,
					CAIOptions.HotCompilationCutoffCodeSizePenaltyCoefficient.getValue());
			values.put(PriorityInliningPhase.Options.ExpansionInertiaBaseValue,
					CAIOptions.HotCompilationExpansionInertiaBaseValue.getValue());
			values.put(PriorityInliningPhase.Options.LargeChildrenCountPenaltyCoefficient,
					CAIOptions.HotCompilationLargeChildrenCountPenaltyCoefficient.getValue());
			values.put(PriorityInliningPhase.Options.MaxPolymorphicDispatches,
					CAIOptions.HotCompilationMaxPolymorphicDispatches.getValue());
			values.put(PriorityInliningPhase.Options.MinPolymorphicDispatchProbability,
					CAIOptions.HotCompilationMinPolymorphicDispatchProbability.getValue());
			values.put(PriorityInliningPhase.Options.RelativeBenefitInliningCoefficient,
					CAIOptions.HotCompilationRelativeBenefitInliningCoefficient.getValue());
			values.put(PriorityInliningPhase.Options.SmallRootIrPenaltyCoefficient,
					CAIOptions.HotCompilationSmallRootIrPenaltyCoefficient.getValue());
			values.put(PriorityInliningPhase.Options.TypicalGraphSize,
					CAIOptions.HotCompilationTypicalGraphSize.getValue());

			values.put(PriorityInliningPhase.Options.TypicalGraphSizeInvokeBonus,
					CAIOptions.HotCompilationTypicalGraphSizeInvokeBonus.getValue());

			values.put(EnterpriseHighTier.Options.RecursiveInliningDepth, 4);

			// More aggressive duplication for hot methods.
			values.put(DuplicationSimulationOptions.SimulationBudgetFactor, 2.0);
			values.put(PullThroughPhiPhase.Options.PullThroughBudgetFactor, 2.0);

			// More loop unswitching for hot methods.
			values.put(GraalOptions.LoopMaxUnswitch, 4);
			values.put(DefaultLoopPolicies.Options.LoopUnswitchMaxIncrease, 4000);
			values.put(DefaultLoopPolicies.Options.LoopUnswitchTrivial, 40);

			values.put(DefaultLoopPolicies.Options.LoopUnswitchFrequencyBoost, 40.0);

			values.put(DefaultLoopPolicies.Options.DefaultLoopFrequency, 1000.0);
			values.put(DefaultLoopPolicies.Options.DefaultUnswitchFactor, 0.9);
		}

		return new OptionValues(values);
	}

	@Override
	protected void compileAll() throws InterruptedException {
		// Order matters: hot suites must be installed before hot roots are registered, since
		// registering starts their compilation.
		beginHotCompilation();
		runOnExecutor(this::registerPrefixEntries);

		// Cold suites are created once the hot methods are compiled.
		createColdSuites();

		// Pending reasons are flushed only after deferring is off, so these compiles go straight
		// to the regular queue.
		runOnExecutor(this::flushPendingReasons);
		super.compileAll();
	}

	private void addPendingReason(HostedMethod method, CompileReason reason) {
		pendingReasons.computeIfAbsent(method, m -> ConcurrentHashMap.newKeySet()).add(reason);
	}

	@Override
	protected void ensureCompiled(HostedMethod method, CompileReason reason) {
		if (deferringCompiles) {
			// While hot methods are compiled, other compilations are deferred.
			deferOrCompile(method, reason);
		} else {
			super.ensureCompiled(method, reason);
		}
	}

	private void deferOrCompile(HostedMethod method, CompileReason reason) {
		if (reason instanceof HotCallerReason) {
			// Hot callers are compiled right away.
			super.ensureCompiled(method, reason);
		} else {
			addPendingReason(method, reason);
		}
	}

	@Override
	protected void ensureCalleesCompiled(HostedMethod method, CompileReason reason, CompilationResult result) {
		// Callees of hot callers are followed through the prefix tree instead of the default
		// callee walk.
		if (reason instanceof HotCallerReason) {
			compileHotCallees(method, reason, result);
		} else {
			super.ensureCalleesCompiled(method, reason, result);
		}
	}

	/**
	 * Compiles hot callees from a {@link HotCallerReason}-hot method compilation result, extracting
	 * their contexts from the prefix tree. Unmatched calls go to {@link #pendingReasons}.
	 */
	private void compileHotCallees(HostedMethod method, CompileReason reason, CompilationResult result) {
		InliningReport report = InliningReport.create(method, getCustomizedOptions(method, debugContext));

		// Compile hot direct callees and record pending reasons for the other calls.
		processCallInfopoints(method, reason, result, report);

		// Methods referenced by method pointer constants must be compiled too.
		ensureCompiledForMethodPointerConstants(method, reason, result);

		report.finish();
	}

	/**
	 * Iterates over call-related infopoints in the given compilation result and handles each call
	 * according to whether it is a direct or virtual dispatch.
	 */
	private void processCallInfopoints(HostedMethod method, CompileReason reason, CompilationResult result, InliningReport report) {
		forEachCall(result, call -> {
			// Calls without debug info use a null position for the context lookup.
			BytecodePosition bci = call.debugInfo != null ? call.debugInfo.getBytecodePosition() : null;
			HostedMethod callee = (HostedMethod) call.target;

			// Dynamically resolved calls are treated like direct ones since their single target is
			// known.
			if (call.direct || isDynamicallyResolvedCall(result, call)) {
				// Direct calls may continue the hot call tree.
				compileHotCallee(method, reason, bci, callee, report);
			} else if (callee != null && callee.getImplementations() != null) {
				// All implementations of a virtual call are compiled as regular methods.
				report.virtualCall(bci, callee);
				HostedMethod[] implementations = callee.getImplementations();
				for (HostedMethod impl : implementations) {
					addPendingReason(impl, new VirtualCallReason(method, callee, reason));
				}
			}
		});
	}

	/**
	 * Iterates over all {@link Call} infopoints in a compilation result.
	 */
	private static void forEachCall(CompilationResult result, Consumer<Call> callConsumer) {
		for (Infopoint infopoint : result.getInfopoints()) {
			Call call;
			if (infopoint instanceof Call c) {
				call = c;
			} else {
				continue;
			}
			callConsumer.accept(call);
		}
	}

	/**
	 * Looks up a hot call context and triggers actual hot compilation or marks for deferred cold
	 * compilation.
	 */
	private void compileHotCallee(HostedMethod method, CompileReason reason, BytecodePosition bci, HostedMethod callee, InliningReport report) {
		// hotEntries must already hold method; this runs only for HotCallerReason compiles, which
		// are registered there first.
		CallContext calleeContext = hotEntries.get(method).getCalleeContext(bci, callee);
		// A callee becomes a hot root only if the context exists, names the same method and passes
		// the hot ratio.
		if (calleeContext != null && matchesCalleeContext(callee, calleeContext) && calleeContext.isHot(hotContextsRatio)) {
			report.hotCall(bci, callee);
			calleeContext.setRootKind(callee, RootKind.HOT_ROOT);
			// Registering before compiling lets the hot phases find the callee's context during
			// its compilation.
			hotEntries.put(callee, calleeContext);
			ensureCompiled(callee, new HotCallerReason());
		} else {
			addPendingReason(callee, new DirectCallReason(method, reason));
			report.coldCall(bci, callee);
			if (calleeContext != null) {
				calleeContext.setRootKind(callee, RootKind.COLD_ROOT);
			}
		}
	}

	private static boolean matchesCalleeContext(HostedMethod callee, CallContext calleeContext) {
		// Compares the analysis method under the hosted method with the method stored in the
		// context.
		boolean result = callee.wrapped.equals(calleeContext.getMethod());
		if (!result) {
			DebugContext.forCurrentThread().log("[" + LOG_TAG + "] Callee context does not match callee.");
		}
		return result;
	}

	private void registerPrefixEntries() {
		for (Map.Entry<AnalysisMethod, CallContext> entry : prefixTree.getEntryPoints().entrySet()) {
			// Each prefix-tree entry point becomes a hot root; the assert in registerHotEntry
			// requires entry points to be distinct.
			registerHotEntry(universe.lookup(entry.getKey()), entry.getValue());
		}
	}

	private void flushPendingReasons() {
		// Every recorded reason is submitted, so a method with several reasons is requested
		// several times.
		pendingReasons.forEach((method, reasons) ->
				reasons.forEach(reason -> super.ensureCompiled(method, reason)));
		pendingReasons.clear();
	}

	private void beginHotCompilation() {
		// Regular compilations are deferred until the hot methods are compiled.
		deferringCompiles = true;
		configureHotSuites();
	}

	private void configureHotSuites() {
		PhaseSuite<HighTierContext> highTier = getRegularSuites().getHighTier();
		ListIterator<BasePhase<? super HighTierContext>> highIt = highTier.findPhase(SubstratePriorityInliningPhase.class);
		// The iterator is placed just after the found phase; previous() returns that phase so it
		// can be replaced in place.
		SubstratePriorityInliningPhase basePhase = (SubstratePriorityInliningPhase) highIt.previous();
		SubstratePriorityInliningPhase hotPhase = new SubstratePriorityInliningPhase(basePhase, new HotCallContextLookup(universe, hotEntries::get), pgoProfiles);
		highIt.remove();
		highIt.add(hotPhase);

		// Runs first in the high tier.
		highTier.prependPhase(new BeforeHotCallerCompilationPhase(universe, hotEntries::get, pgoProfiles));

		// With PLT/GOT enabled, duplication runs in the high tier, otherwise in the low tier.
		if (!PLTGOTOptions.EnablePLTGOT.getValue()) {
			HotMethodDuplicationPhase hotDup = new HotMethodDuplicationPhase<>(hotEntries::get, hotContextsRatio);
			PhaseSuite<LowTierContext> lowTier = getRegularSuites().getLowTier();
			ListIterator<BasePhase<? super LowTierContext>> edgeCountIt = findEdgeCountPhase(lowTier);
			// With neither edge-count phase present, duplication runs at the end of the low tier.
			if (edgeCountIt == null) {
				lowTier.appendPhase(hotDup);
			} else {
				// Just before call edge counts are calculated.
				edgeCountIt.previous();
				edgeCountIt.add(hotDup);
			}
		} else {
			HotMethodDuplicationPhase hotDup = new HotMethodDuplicationPhase<>(hotEntries::get, hotContextsRatio);
			// Inserted just before high-tier lowering.
			highTier.insertAtIndex(highTier.findPhase(HighTierLoweringPhase.class).previousIndex(), hotDup);
		}
	}

	private static ListIterator<BasePhase<? super LowTierContext>> findEdgeCountPhase(PhaseSuite<LowTierContext> lowTier) {
		ListIterator<BasePhase<? super LowTierContext>> edgeCountIt = lowTier.findPhase(CalculateCallEdgeCountPhase.class);
		// Prefers CalculateCallEdgeCountPhase and falls back to CalculateCallEdgeInfoPhase; may
		// return null when neither exists.
		return edgeCountIt != null ? edgeCountIt : lowTier.findPhase(CalculateCallEdgeInfoPhase.class);
	}

	/**
	 * Copies the given options and applies {@link EnterpriseCoreOptions#applyDefaults} to the copy.
	 */
	private static OptionValues adjustedOptions(OptionValues o) {
		EconomicMap<OptionKey<?>, Object> opts = EconomicMap.create(o.getMap());
		EnterpriseCoreOptions.applyDefaults(opts, true);
		return new OptionValues(opts);
	}

	private void createColdSuites() {
		// Compilations are no longer deferred.
		deferringCompiles = false;
		// Regular suites are rebuilt so later compiles no longer use the hot phases installed by
		// configureHotSuites.
		createSuites();
		// Cold suites are built with the adjusted options and without
		// SubstratePriorityInliningPhase.
		OptionValues coldOptions = adjustedOptions(HostedOptionValues.singleton());
		coldSuites = NativeImageGenerator.createSuites(featureHandler, runtimeConfig, true, coldOptions);
		// Cold suites get the same regular-suite changes before the priority inlining phase is
		// removed.
		modifyRegularSuites(coldSuites);
		coldSuites.getHighTier().removeSubTypePhases(SubstratePriorityInliningPhase.class);
	}

	@Override
	protected Suites createSuitesForRegularCompile(StructuredGraph graph, Suites defaultSuites) {
		HostedMethod optimizedMethod = (HostedMethod) graph.method();
		if (shouldUseColdSuites(optimizedMethod, graph.getOptions())) {
			return coldSuites;
		}

		return super.createSuitesForRegularCompile(graph, defaultSuites);
	}

	private boolean isColdCode(HostedMethod method, OptionValues options) {
		if (method == null) {
			return false;
		}
		if (prefixTree != null) {
			// Methods in the prefix tree are never cold; other methods are cold when their call
			// count is at most CAIColdCodeMaxInvocations.
			return !prefixTree.contains(method) && callCount(method) <= CAIOptions.CAIColdCodeMaxInvocations.getValue(options);
		}
		return false;
	}

	/**
	 * Determines whether cold suites should be used for the given method during regular compilation.
	 * Requires PGO, not in aggressive cold code mode, the cold suites have been created, and the
	 * method meets the cold code threshold.
	 */
	private boolean shouldUseColdSuites(HostedMethod hMethod, OptionValues options) {
		if (!PGOFeature.isUserCollectedPGOEnabled()) {
			return false;
		}
		if (CAIOptions.CAIAggressiveColdCodeOptimizations.getValue(options)) {
			return false;
		}
		// coldSuites is null until createColdSuites, so every method takes the regular path during
		// hot compilation.
		if (coldSuites == null) {
			return false;
		}
		return isColdCode(hMethod, options);
	}

	private Long callCount(HostedMethod method) {
		return pgoProfiles.getCallCountProfile(method)
				.map(p -> p.source().isProfiled() ? p.value() : 0L)
				.orElse(0L);
	}

	private void registerHotEntry(HostedMethod method, CallContext context) {
		context.setRootKind(method, RootKind.HOT_ROOT);
		CallContext existing = hotEntries.putIfAbsent(method, context);
		// putIfAbsent with the assert enforces one context per hot root.
		assert existing == null;
		ensureCompiled(method, new HotCallerReason());
	}

	// Compile reason of methods compiled as hot callers.
	public static class HotCallerReason extends CompileReason {

		public HotCallerReason() {
			// No caller method is recorded for a hot root.
			super(null);
		}

		@Override
		public String toString() {
			return "hot caller";
		}
	}

	/**
	 * Provides the global self time of a graph's method from its hot call context, and whether it
	 * is compiled as a hot caller.
	 */
	final class HotCallerProfile implements StructuredGraph.GlobalProfileProvider {
		private final StructuredGraph graph;
		private final CompileReason reason;

		HotCallerProfile(StructuredGraph graph, CompileReason reason) {
			this.graph = graph;
			this.reason = reason;
		}

		public double getGlobalSelfTimePercent() {
			ResolvedJavaMethod rootMethod = graph.method();
			assert rootMethod instanceof HostedMethod;
			CallContext rootContext = hotEntries.get(rootMethod);
			if (rootContext == null) {
				return 0.0;
			}
			// Self time is the context's total time less the time of each distinct callee context;
			// e.g. 100 total with callees of 30 and 50 gives 20.
			long callerTime = rootContext.getTime();

			for (Invoke invoke : graph.getInvokes()) {
				assert invoke.getTargetMethod() instanceof HostedMethod;
				HostedMethod callee = (HostedMethod) invoke.getTargetMethod();
				CallContext calleeContext = rootContext.getCalleeContext(invoke.asNode().getNodeSourcePosition(), callee);
				// Recursive calls are skipped so the method's own time is not subtracted from
				// itself.
				if (calleeContext == null || Objects.equals(callee.wrapped, ((HostedMethod) rootMethod).wrapped)) {
					// Callees without a context and recursive calls are skipped.
					continue;
				}
				long calleeGlobalTime = calleeContext.getTime();
				callerTime -= calleeGlobalTime;
			}

			// Negative results are clamped to 0 before dividing by the tree's total time.
			return Math.max(callerTime, 0.0) / prefixTree.getTotalTime();
		}

		@Override
		public boolean hotCaller() {
			return reason instanceof HotCallerReason;
		}
	}

	protected void customizeGraph(StructuredGraph graph, CompileReason reason) {
		// Each graph gets a provider tied to the reason it is compiled for, so hotCaller()
		// reflects that reason.
		graph.setGlobalProfileProvider(new HotCallerProfile(graph, reason));
	}

}
