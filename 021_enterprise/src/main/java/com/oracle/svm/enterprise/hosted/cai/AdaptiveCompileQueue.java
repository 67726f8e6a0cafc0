/*
 * Compiles the image in two stages driven by a PGO call tree: first the tree's root methods and,
 * transitively, each callee the tree marks hot at that exact call site, then every other compile
 * request gathered meanwhile. While the hot stage is on, the regular suites carry hot-specific
 * inlining and duplication phases that read compiledHotMethods, hot compiles may get tuned option
 * values, and requests not from a hot caller are parked in pendingReasons. Afterwards a
 * stripped-down cold copy of the suites is built and the parked requests are replayed. Methods
 * outside the tree with low call counts then compile with the cold suites. Tree nodes are tagged
 * hot, cold or inlined as compilation proceeds, and the tree can be dumped to a text file.
 */
package com.oracle.svm.enterprise.hosted.cai;

import com.oracle.graal.compiler.enterprise.EnterpriseHighTier;
import com.oracle.graal.compiler.enterprise.phases.CountedStripMiningPhase;
import com.oracle.graal.compiler.enterprise.phases.EnterpriseGVNPhase;
import com.oracle.graal.compiler.enterprise.phases.EnterprisePartialUnrollPhase;
import com.oracle.graal.compiler.enterprise.phases.LoopRotationPhase;
import com.oracle.graal.compiler.enterprise.phases.NonCountedStripMiningPhase;
import com.oracle.graal.compiler.enterprise.phases.writemotion.WriteMotionPhase;
import com.oracle.graal.duplication.phases.PullThroughPhiPhase;
import com.oracle.graal.duplication.phases.simulation.DuplicationPhase;
import com.oracle.graal.duplication.phases.simulation.e;
import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliningPhase;
import com.oracle.graal.vector.phases.LoopVectorizationPhase;
import com.oracle.graal.vector.phases.simd.SIMDVectorizationPhase;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.enterprise.core.graal.GuardHoistingLoopDuplicationPhase;
import com.oracle.svm.enterprise.core.graal.pltgot.PLTGOTOptions;
import com.oracle.svm.enterprise.hosted.cai.AdaptiveCompileQueue.InlineInfo.InlineKind;
import com.oracle.svm.enterprise.hosted.code.CompileCodeBase;
import com.oracle.svm.enterprise.hosted.pgo.PGOProfileTree;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.pgo.profiles.PGOProfilesLookup;
import com.oracle.svm.enterprise.hosted.phases.BeforeHotCallerCompilationPhase;
import com.oracle.svm.enterprise.hosted.phases.HotMethodDuplicationPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.SubstratePriorityInliningPhase;
import com.oracle.svm.enterprise.hosted.phases.priorityinline.HotInliningPolicy;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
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
import jdk.graal.compiler.phases.common.HighTierLoweringPhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import jdk.graal.compiler.phases.tiers.MidTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.virtual.phases.ea.PartialEscapePhase;
import org.graalvm.nativeimage.ImageSingletons;

public final class AdaptiveCompileQueue extends CompileCodeBase {

    /**
     * Call tree of profiled call chains; each node carries an InlineInfo that this class fills in
     * with the compiled method and its hot, cold or inlined tag.
     */
    private final PGOProfileTree<InlineInfo> profileTree;
    /**
     * Maps each method compiled as a hot root to the tree node it was reached through. A method
     * gets its entry before its hot compile is requested, because handleDirectCall looks up the
     * caller's node here while visiting that caller's calls. The hot phases and HotProfileProvider
     * read it through get.
     */
    private final ConcurrentMap<HostedMethod, PGOProfileTree<InlineInfo>.PGOCallNode> compiledHotMethods = new ConcurrentHashMap<>();
    private final PGOProfilesLookup profilesLookup;

    /**
     * Compile requests deferred during the hot stage, keyed by method; the value sets are
     * concurrent so several compile threads can add at once, and equal reasons collapse into one.
     */
    private final Map<HostedMethod, Set<CompileReason>> pendingReasons = new ConcurrentHashMap<>();
    /**
     * True only between enableHotPhase and buildColdSuites; decides whether ensureCompiled parks
     * requests that do not come from a hot caller.
     */
    private boolean hotPhaseActive;
    /**
     * Stays null until buildColdSuites runs, and while it is null createSuitesForRegularCompile
     * never picks the cold path.
     */
    private Suites coldSuites;

    public AdaptiveCompileQueue(DebugContext debug, FeatureHandler featureHandler, HostedUniverse universe, RuntimeConfiguration config, Boolean parseOnce, SnippetReflectionProvider snippetReflection,
                    ForkJoinPool workQueue, PGOProfilesLookup profilesLookup) {
        super(debug, featureHandler, universe, config, parseOnce, snippetReflection, workQueue, profilesLookup);
        this.profilesLookup = profilesLookup;
        // InlineInfo::new supplies the per-node data, so every node starts tagged INLINED with no
        // method; the tree is then registered with ImageSingletons so it can be fetched from
        // there.
        this.profileTree = new PGOProfileTree<>(profilesLookup, InlineInfo::new);
        ImageSingletons.add(PGOProfileTree.class, this.profileTree);
    }

    @Override
    protected CompileTask createCompileTask(HostedMethod method, CompileReason reason) {
        return new CompileTask(this, method, reason) {
            @Override
            public void run(DebugContext debugContext) {
                // Hot options are set on the method before the base task runs, so the compile
                // started by super.run sees them; other reasons keep whatever options the method
                // already holds.
                if (reason instanceof HotCallerReason) {
                    applyHotOptions(method);
                }
                super.run(debugContext);
            }
        };
    }

    @Override
    protected void compileAll() throws InterruptedException {
        // Switching the hot stage on first puts the hot phases into the suites and makes non-hot
        // ensureCompiled requests park before any root compile starts.
        enableHotPhase();
        // first step: compile all "hot" functions
        // - since we defer compiling called functions, we might only compile the hot functions
        runOnExecutor(this::registerHotRoots);
        // Runs between the two executor runs: it clears hotPhaseActive, so from here
        // ensureCompiled no longer defers, and it prepares the cold suite copy used by
        // createSuitesForRegularCompile.
        buildColdSuites();
        // second step: wait for completion and compile callee functions to hot roots
        runOnExecutor(this::compileDeferredCalls);
        printPrefixTree();
        // finally check whether everything was compiled
        super.compileAll();
    }

    /**
     * Writes one line per tree path whose last node has a positive normalized count: each node
     * becomes its formatted holder and name, a colon and the pair's integer, plus _[i] for INLINED
     * or _[k] for COLD, ending in a semicolon; then a space and the count. E.g. a two-node path
     * ending in an inlined node with count 42 gives "p.A.run:0;p.B.work:1_[i]; 42".
     */
    private void printPrefixTree() {
        if (!CaiOptions.CAIPrintPrefixTree.hasBeenSet()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        profileTree.forEachPath(chain -> {
            long normalizedCount = chain.get(chain.size() - 1).getLeft().getNormalizedCount();
            // Paths ending in a node with zero or negative normalized count are left out of the
            // file entirely.
            if (normalizedCount <= 0) {
                return;
            }
            for (Pair<PGOProfileTree<InlineInfo>.PGOCallNode, Integer> element : chain) {
                Integer paramCount = element.getRight();
                InlineInfo info = element.getLeft().getData();
                String className;
                // Nodes never reached by a compile have no HostedMethod set, so the profile's
                // resolved method is printed instead.
                if (info.getMethod() == null) {
                    className = element.getLeft().getResolvedMethod().format("%H.%n");
                } else {
                    className = info.getMethod().format("%H.%n");
                }
                builder.append(className).append(":").append(paramCount);
                // HOT_ROOT and COLD_ROOT nodes get no suffix; only the two non-root kinds are
                // marked.
                if (info.getKind() == InlineKind.INLINED) {
                    builder.append("_[i]");
                }
                if (info.getKind() == InlineKind.COLD) {
                    builder.append("_[k]");
                }
                builder.append(";");
            }
            builder.append(" ").append(normalizedCount).append(System.lineSeparator());
        });
        // The output file is overwritten, not appended to; a write failure only prints the stack
        // trace and the build goes on.
        Path prefixTreeFile = Paths.get(CaiOptions.CAIPrintPrefixTreePath.getValue()).toAbsolutePath();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(prefixTreeFile.toFile()))) {
            writer.write(builder.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parks a request for the deferred pass; one method can collect several reasons, and
     * compileDeferredCalls replays each of them.
     */
    public void addPendingCompile(HostedMethod method, CompileReason reason) {
        pendingReasons.computeIfAbsent(method, m -> ConcurrentHashMap.newKeySet()).add(reason);
    }

    @Override
    protected void ensureCompiled(HostedMethod method, CompileReason reason) {
        // During the hot stage only hot-caller requests compile at once; after buildColdSuites
        // every request goes straight to the base queue.
        if (hotPhaseActive) {
            ensureCompiledOrDefer(method, reason);
        } else {
            super.ensureCompiled(method, reason);
        }
    }

    private void ensureCompiledOrDefer(HostedMethod method, CompileReason reason) {
        if (reason instanceof HotCallerReason) {
            super.ensureCompiled(method, reason);
        } else {
            addPendingCompile(method, reason);
        }
    }

    @SuppressWarnings("unchecked")
    public static void applyHotOptions(HostedMethod method) {
        OptionValues initialOptions = method.compilationInfo.getCompileOptions();

        // copy the initial option values to a new map
        UnmodifiableEconomicMap<OptionKey<?>, Object> optionsMap = initialOptions.getMap();
        // A new map is needed because the original is unmodifiable; putAll first keeps every
        // existing setting, and the puts below then override single keys.
        EconomicMap<OptionKey<?>, Object> overrides = OptionValues.newOptionMap();
        overrides.putAll(optionsMap);

        if (CaiOptions.UseHotCompilationOptions.getValue(initialOptions)) {
            overrides.put(PriorityInliningPhase.b.zw, CaiOptions.HotCompilationBaseTargetSpending.getValue());
            overrides.put(PriorityInliningPhase.b.zd, CaiOptions.HotCompilationCompilerNodePenaltyCoefficient.getValue());
            overrides.put(PriorityInliningPhase.b.zc, CaiOptions.HotCompilationCutoffCodeSizePenaltyCoefficient.getValue());
            overrides.put(PriorityInliningPhase.b.zn, CaiOptions.HotCompilationExpansionInertiaBaseValue.getValue());
            overrides.put(PriorityInliningPhase.b.zj, CaiOptions.HotCompilationLargeChildrenCountPenaltyCoefficient.getValue());
            overrides.put(PriorityInliningPhase.b.zx, CaiOptions.HotCompilationMaxPolymorphicDispatches.getValue());
            overrides.put(PriorityInliningPhase.b.zy, CaiOptions.HotCompilationMinPolymorphicDispatchProbability.getValue());
            overrides.put(PriorityInliningPhase.b.zz, CaiOptions.HotCompilationRelativeBenefitInliningCoefficient.getValue());
            overrides.put(PriorityInliningPhase.b.zg, CaiOptions.HotCompilationSmallRootIrPenaltyCoefficient.getValue());
            overrides.put(PriorityInliningPhase.b.zq, CaiOptions.HotCompilationTypicalGraphSize.getValue());
            overrides.put(PriorityInliningPhase.b.zr, CaiOptions.HotCompilationTypicalGraphSizeInvokeBonus.getValue());
            // Besides the inlining tuning, fixed values are set for loop unswitching limits,
            // unswitch frequency boost, default loop frequency and unswitch factor from the
            // standard loop policies.
            overrides.put(EnterpriseHighTier.a.af, 4);
            overrides.put(e.kN, 2d);
            overrides.put(PullThroughPhiPhase.b.jF, 2d);
            overrides.put(GraalOptions.LoopMaxUnswitch, 4);
            overrides.put(DefaultLoopPolicies.Options.LoopUnswitchMaxIncrease, 4000);
            overrides.put(DefaultLoopPolicies.Options.LoopUnswitchTrivial, 40);
            overrides.put(DefaultLoopPolicies.Options.LoopUnswitchFrequencyBoost, 40d);
            overrides.put(DefaultLoopPolicies.Options.DefaultLoopFrequency, 1000d);
            overrides.put(DefaultLoopPolicies.Options.DefaultUnswitchFactor, 0.9d);
        }

        // Each hot compile calls this again and copies whatever options the method then holds, so
        // earlier overrides carry into the new map.
        method.compilationInfo.setCompileOptions(new OptionValues(overrides));
    }

    @Override
    protected void ensureCalleesCompiled(HostedMethod method, CompileReason reason, CompilationResult result) {
        // Only callees of hot compiles go through the profile tree; cold and deferred compiles
        // keep the base handling of their callees.
        if (reason instanceof HotCallerReason) {
            ensureHotCalleesCompiled(method, reason, result);
        } else {
            super.ensureCalleesCompiled(method, reason, result);
        }
    }

    private void ensureHotCalleesCompiled(HostedMethod method, CompileReason reason, CompilationResult result) {
        // The recorder gathers this method's hot, cold and virtual call sites; finish comes after
        // both the calls and the method-pointer constants have been handled.
        CallSiteRecorder callSiteRecorder = CallSiteRecorder.forMethod(method);
        visitHotCalls(method, reason, result, callSiteRecorder);
        ensureCompiledForMethodPointerConstants(method, reason, result);
        callSiteRecorder.finish();
    }

    private void visitHotCalls(HostedMethod method, CompileReason reason, CompilationResult result, CallSiteRecorder callSiteRecorder) {
        forEachCall(result, call -> {
            // Calls without debug info get a null position, which is still used as the lookup key
            // for the tree child.
            BytecodePosition position = call.debugInfo != null ? call.debugInfo.getBytecodePosition() : null;
            HostedMethod callee = (HostedMethod) call.target;
            // Dynamically resolved calls are treated like direct ones so they can follow the hot
            // tree; the callee null check guards only the virtual branch.
            if (call.direct || isDynamicallyResolvedCall(result, call)) {
                handleDirectCall(method, reason, position, callee, callSiteRecorder);
            } else if (callee != null && callee.getImplementations() != null) {
                callSiteRecorder.recordVirtualCall(position, callee);
                for (HostedMethod impl : callee.getImplementations()) {
                    addPendingCompile(impl, new VirtualCallReason(method, callee, reason));
                }
            }
        });
    }

    private static void forEachCall(CompilationResult result, Consumer<Call> callConsumer) {
        for (Infopoint ip : result.getInfopoints()) {
            // Only Call infopoints reach the consumer; all other infopoint kinds are skipped.
            if (!(ip instanceof Call)) {
                continue;
            }
            Call call = (Call) ip;
            callConsumer.accept(call);
        }
    }

    private void handleDirectCall(HostedMethod method, CompileReason reason, BytecodePosition position, HostedMethod callee, CallSiteRecorder callSiteRecorder) {
        // rootNode is non-null here because, within this class, each HotCallerReason request
        // follows storing that method's node (addHotRoot and the hot branch below).
        PGOProfileTree<InlineInfo>.PGOCallNode rootNode = compiledHotMethods.get(method);
        PGOProfileTree<InlineInfo>.PGOCallNode child = rootNode.getChild(position, callee);
        // The callee follows the hot path only if the tree has a child for this call site and
        // callee, that child's resolved method equals the callee's wrapped method, and the child
        // is hot; e.g. a call site the profile never saw gives a null child, and the callee is
        // deferred.
        if (child != null && matchesContext(callee, child) && child.isHot()) {
            callSiteRecorder.recordHotCall(position, callee);
            markProfileNode(child, callee, InlineKind.HOT_ROOT);
            // add to compiledHotMethods
            compiledHotMethods.put(callee, child);
            // Storing the node before requesting the compile lets handleDirectCall find it as the
            // caller node when this callee's own calls are visited. If two hot callers reach the
            // same callee, the later put replaces the stored node.
            ensureCompiled(callee, new HotCallerReason());
        } else {
            // Cold callees go to the deferred pass with the caller and its reason attached; their
            // tree node, if any, becomes COLD_ROOT and its whole subtree COLD.
            addPendingCompile(callee, new DirectCallReason(method, reason));
            callSiteRecorder.recordColdCall(position, callee);
            if (child != null) {
                markProfileNode(child, callee, InlineKind.COLD_ROOT);
            }
        }
    }

    /**
     * The method is set before the recursion check because hasSameMethodAncestor compares this
     * node's method with its ancestors'. A COLD_ROOT, or a node whose method already appears
     * higher up, has every descendant tagged COLD while the node keeps the given kind; e.g. a hot
     * A reached under another A stays HOT_ROOT, but its children become COLD.
     */
    private static void markProfileNode(PGOProfileTree<InlineInfo>.PGOCallNode node, HostedMethod method, InlineKind kind) {
        node.getData().setMethod(method);
        node.getData().setKind(kind);
        if (kind == InlineKind.COLD_ROOT || hasSameMethodAncestor(node)) {
            for (List<PGOProfileTree<InlineInfo>.PGOCallNode> children : node.getChildren().values()) {
                for (PGOProfileTree<InlineInfo>.PGOCallNode child : children) {
                    markCold(child);
                }
            }
        }
    }

    private static boolean hasSameMethodAncestor(PGOProfileTree<InlineInfo>.PGOCallNode node) {
        // Only nodes the tree flags as recursion candidates are checked; others return false
        // without walking the parents.
        if (!node.isRecursionCandidate()) {
            return false;
        }
        HostedMethod m = node.getData().method;
        PGOProfileTree<InlineInfo>.PGOCallNode curr = node;
        // Walks from the parent up to the root; ancestors that were never compiled have a null
        // method and never match.
        while (curr.getParent() != null) {
            curr = curr.getParent();
            HostedMethod p = curr.getData().method;
            if (p != null && p.equals(m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tags the node and, depth first, all its descendants; the method field is left as is, so
     * printPrefixTree falls back to the resolved method for nodes that never got one.
     */
    private static void markCold(PGOProfileTree<InlineInfo>.PGOCallNode node) {
        node.getData().setKind(InlineKind.COLD);
        for (List<PGOProfileTree<InlineInfo>.PGOCallNode> children : node.getChildren().values()) {
            for (PGOProfileTree<InlineInfo>.PGOCallNode child : children) {
                markCold(child);
            }
        }
    }

    private static boolean matchesContext(HostedMethod callee, PGOProfileTree<InlineInfo>.PGOCallNode child) {
        // Equality is tested between the callee's wrapped method and the node's resolved method; a
        // mismatch is only logged, and handleDirectCall then defers the callee.
        boolean matches = callee.wrapped.equals(child.getResolvedMethod());
        if (!matches) {
            DebugContext.forCurrentThread().log("[CAICompileQueue] Callee context does not match callee.");
        }
        return matches;
    }

    private void registerHotRoots() {
        // Each tree root is mapped to its HostedMethod and compiled as a hot root; with assertions
        // on, addHotRoot fails if two roots map to the same method.
        profileTree.getRoots().stream()
                        .map(universe::lookup)
                        .forEach(this::addHotRoot);
    }

    private void compileDeferredCalls() {
        // Calls the base ensureCompiled directly so nothing is parked again; a method parked with
        // several reasons is requested once per reason.
        pendingReasons.forEach((method, deferredCompiles) -> {
            for (CompileReason pending : deferredCompiles) {
                super.ensureCompiled(method, pending);
            }
        });
        // Cleared after the replay so the map no longer holds the replayed requests.
        pendingReasons.clear();
    }

    private void enableHotPhase() {
        // The flag is set before the phases are installed, and compileAll calls this before
        // starting any task.
        hotPhaseActive = true;
        installHotPhases();
    }

    private void installHotPhases() {
        // Edits the regular suites in place, so compiles issued during the hot stage use the hot
        // phases.
        PhaseSuite<HighTierContext> highTier = getRegularSuites().getHighTier();
        ListIterator<BasePhase<? super HighTierContext>> phase = highTier.findPhase(SubstratePriorityInliningPhase.class);
        // findPhase leaves the iterator just past the match, so previous returns the existing
        // inlining phase, and remove then add swap it in place for a copy using HotInliningPolicy.
        SubstratePriorityInliningPhase priorityInliningPhase = (SubstratePriorityInliningPhase) phase.previous();
        SubstratePriorityInliningPhase replacement = new SubstratePriorityInliningPhase(priorityInliningPhase, new HotInliningPolicy(universe, compiledHotMethods::get), profilesLookup);
        phase.remove();
        phase.add(replacement);
        // Prepended, so it runs before every other high-tier phase.
        highTier.prependPhase(new BeforeHotCallerCompilationPhase(universe, compiledHotMethods::get, profilesLookup));
        // TODO check whether we actually need this hot duplication phase
        if (!PLTGOTOptions.EnablePLTGOT.getValue()) {
            // Without PLT/GOT the duplication phase goes at the end of the low tier; with it, it
            // is inserted in the high tier just ahead of HighTierLoweringPhase, whose index
            // previousIndex gives.
            HotMethodDuplicationPhase duplication = new HotMethodDuplicationPhase(compiledHotMethods::get);
            getRegularSuites().getLowTier().appendPhase(duplication);
        } else {
            HotMethodDuplicationPhase duplicationPhase = new HotMethodDuplicationPhase(compiledHotMethods::get);
            highTier.insertAtIndex(highTier.findPhase(HighTierLoweringPhase.class).previousIndex(), duplicationPhase);
        }
    }

    private void buildColdSuites() {
        // Clearing the flag means later ensureCompiled calls, including ones made during
        // compileDeferredCalls, reach the base queue without being parked.
        hotPhaseActive = false;
        createSuites();
        // Phases are removed from the copy, not from the regular suites themselves.
        coldSuites = getRegularSuites().copy();
        PhaseSuite<HighTierContext> highTier = coldSuites.getHighTier();
        // The high tier loses inlining, partial escape analysis, duplication, GVN,
        // pull-through-phi, loop peeling, unswitching and unrolling; removeSubTypePhases also
        // drops subclasses of each given type.
        highTier.removeSubTypePhases(SubstratePriorityInliningPhase.class);
        highTier.removeSubTypePhases(PartialEscapePhase.class);
        highTier.removeSubTypePhases(DuplicationPhase.class);
        highTier.removeSubTypePhases(EnterpriseGVNPhase.class);
        highTier.removeSubTypePhases(PullThroughPhiPhase.class);
        highTier.removeSubTypePhases(EnterpriseGVNPhase.class);
        highTier.removeSubTypePhases(LoopPeelingPhase.class);
        highTier.removeSubTypePhases(LoopUnswitchingPhase.class);
        highTier.removeSubTypePhases(LoopFullUnrollPhase.class);
        highTier.removeSubTypePhases(EnterprisePartialUnrollPhase.class);
        // TODO: make sure we have a new instance in each coldSuites instance

        PhaseSuite<MidTierContext> midTier = coldSuites.getMidTier();

        // The mid tier loses loop rotation, unrolling, both strip-mining phases, peeling,
        // unswitching, GVN, pull-through-phi, guard-hoisting duplication, write motion and both
        // vectorization phases.
        midTier.removeSubTypePhases(LoopRotationPhase.class);
        midTier.removeSubTypePhases(LoopPartialUnrollPhase.class);
        midTier.removeSubTypePhases(NonCountedStripMiningPhase.class);
        midTier.removeSubTypePhases(CountedStripMiningPhase.class);
        midTier.removeSubTypePhases(LoopPeelingPhase.class);
        midTier.removeSubTypePhases(EnterpriseGVNPhase.class);
        midTier.removeSubTypePhases(LoopUnswitchingPhase.class);
        midTier.removeSubTypePhases(EnterprisePartialUnrollPhase.class);
        midTier.removeSubTypePhases(LoopFullUnrollPhase.class);
        midTier.removeSubTypePhases(PullThroughPhiPhase.class);
        midTier.removeSubTypePhases(GuardHoistingLoopDuplicationPhase.class);
        midTier.removeSubTypePhases(WriteMotionPhase.class);
        midTier.removeSubTypePhases(SIMDVectorizationPhase.class);
        midTier.removeSubTypePhases(LoopVectorizationPhase.class);
    }

    @Override
    protected Suites createSuitesForRegularCompile(StructuredGraph graph, Suites suites) {
        // Cold suites are chosen only when every condition fails: PGO on, the aggressive-cold
        // option off, cold suites built, the graph has a method, that method not in the tree, and
        // its call count at most CAIColdCodeMaxInvocations. E.g. with a limit of 100, a method
        // outside the tree profiled at 40 calls gets the cold suites, and at 150 the regular ones.
        if (!PGOFeature.isPGOEnabled() || //
                        CaiOptions.CAIAggressiveColdCodeOptimizations.getValue(graph.getOptions()) || //
                        coldSuites == null || //
                        graph.method() == null || //
                        profileTree.containsMethod((HostedMethod) graph.method())         //
                || callCount(graph) > CaiOptions.CAIColdCodeMaxInvocations.getValue(graph.getOptions())) {
            return super.createSuitesForRegularCompile(graph, suites);
        } else {
            return coldSuites;
        }
    }

    private Long callCount(StructuredGraph graph) {
        // A method with no call-count profile, or one whose state is not profiled, counts as 0
        // calls, so it takes the cold path whenever the limit is not negative.
        return profilesLookup.getCallCountProfile((HostedMethod) graph.method()).map(p -> p.getState().isProfiled() ? p.getValue() : 0L).orElse(0L);
    }

    /**
     * Tags the root node HOT_ROOT and stores it before requesting the compile, for the same reason
     * as in handleDirectCall; with assertions on, a second registration of the same method fails.
     */
    public void addHotRoot(HostedMethod m) {
        PGOProfileTree<InlineInfo>.PGOCallNode node = profileTree.getRootNode(m);
        markProfileNode(node, m, InlineKind.HOT_ROOT);
        PGOProfileTree<InlineInfo>.PGOCallNode prevRoot = compiledHotMethods.putIfAbsent(m, node);
        assert prevRoot == null;
        ensureCompiled(m, new HotCallerReason());
    }

    /**
     * Per-node data of the profile tree: which HostedMethod was compiled for the node and how it
     * was treated. Only the method accessors are synchronized.
     */
    public static final class InlineInfo {

        private HostedMethod method;
        /**
         * Nodes never touched by markProfileNode or markCold keep INLINED.
         */
        private InlineKind kind = InlineKind.INLINED;

        public synchronized HostedMethod getMethod() {
            return method;
        }

        public synchronized void setMethod(HostedMethod method) {
            this.method = method;
        }

        public InlineKind getKind() {
            return kind;
        }

        public void setKind(InlineKind kind) {
            this.kind = kind;
        }

        public enum InlineKind {
            HOT_ROOT,
            COLD_ROOT,
            INLINED,
            COLD;

            /**
             * Needs the exact constant name, so valueOf throws IllegalArgumentException for any
             * other string, such as a lowercase name.
             */
            public static InlineKind fromString(String s) {
                return Enum.valueOf(InlineKind.class, s);
            }
        }
    }

    public static class HotCallerReason extends CompileReason {

        public HotCallerReason() {
            // Unlike DirectCallReason and VirtualCallReason, which are built with the caller, no
            // caller or reason is passed on; the base constructor gets null.
            super(null);
        }

        @Override
        public String toString() {
            return "hot caller";
        }
    }

    /**
     * Supplies a graph's global profile data from the tree node its method was compiled through;
     * customizeGraph attaches one instance to each graph.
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
            // Methods without a hot node report 0.0.
            PGOProfileTree<InlineInfo>.PGOCallNode node = compiledHotMethods.get(method);
            if (node == null) {
                return 0.0;
            }
            // The self count is the node's entry count minus that of each child reached from an
            // invoke still in the graph, skipping invokes whose target wraps this same method,
            // then divided by the tree total. E.g. entry 100, children 30 and 50, total 1000 gives
            // 0.02.
            long entryCount = node.getEntryCount();
            for (Invoke invoke : graph.getInvokes()) {
                assert invoke.getTargetMethod() instanceof HostedMethod;
                HostedMethod callee = (HostedMethod) invoke.getTargetMethod();
                BytecodePosition position = invoke.asNode().getNodeSourcePosition();
                PGOProfileTree<InlineInfo>.PGOCallNode callNode = node.getChild(position, callee);
                if (callNode != null && !Objects.equals(callee.wrapped, ((HostedMethod) method).wrapped)) {
                    entryCount -= callNode.getEntryCount();
                }
            }
            // Clamps at zero when the child counts add up to more than the entry count, so the
            // result is never negative.
            entryCount = Math.max(entryCount, 0);
            return ((double) entryCount) / ((double) profileTree.getTotalCount());
        }

        @Override
        public boolean hotCaller() {
            // True only for graphs compiled because of a hot caller.
            return reason instanceof HotCallerReason;
        }
    }

    @Override
    protected void customizeGraph(StructuredGraph graph, CompileReason reason) {
        // Every graph gets a provider, cold ones too; for those getGlobalSelfTimePercent returns
        // 0.0 unless the same method also has a hot node.
        graph.setGlobalProfileProvider(new HotProfileProvider(graph, reason));
    }

}
