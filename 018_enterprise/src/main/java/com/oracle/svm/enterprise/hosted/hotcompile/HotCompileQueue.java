/*
 * Compiles the image in two passes: a hot pass that compiles only methods reached from hot entry
 * points, using hot-inlining options, then a cold pass that replays everything deferred plus the
 * regular entry points. A HotPhaseProvider builds the shared hot context, an InlineQueue of
 * per-method sketches, and swaps the high-tier inlining phase so it reads that context. While a
 * HotExecutor is installed, ensureCompiled lets only HotCompileReason requests through and parks
 * the rest in the executor. ensureCalleesCompiled walks each hot result's call sites, matches them
 * against the sketch and queues hot callees by hotness. The executor is swapped back only after
 * its deferred reasons have been taken.
 */
package com.oracle.svm.enterprise.hosted.hotcompile;

import com.oracle.svm.enterprise.hosted.MethodKey;
import com.oracle.svm.hosted.FeatureHandler;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.code.SharedRuntimeConfigurationBuilder;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.code.site.Call;
import jdk.vm.ci.code.site.Infopoint;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.UnmodifiableEconomicMap;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.TTY;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;

import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInlineOptions.HotCompilationOptions;
import com.oracle.svm.enterprise.hosted.code.HostedCompileQueue;

public class HotCompileQueue extends HostedCompileQueue {
    private final DebugContext debugContext;
    private final HotPhaseProvider provider;
    /**
     * Assigned at the start of compileAll; every cast to InlineQueue below assumes the provider
     * returned one.
     */
    private HotCompilationContext hotContext;

    public HotCompileQueue(DebugContext debugContext, FeatureHandler featureHandler, HostedUniverse universe, SharedRuntimeConfigurationBuilder runtimeConfigBuilder,
                    Boolean parseOnce, SnippetReflectionProvider snippetReflection, ForkJoinPool forkJoinPool,
                    HotPhaseProvider provider) {
        super(debugContext, featureHandler, universe, runtimeConfigBuilder, parseOnce, snippetReflection, forkJoinPool);
        this.debugContext = debugContext;
        this.provider = provider;
    }

    @Override
    protected void compileAll() throws InterruptedException {
        // The context is built from the regular high tier before installPhase replaces that tier's
        // inlining phase.
        hotContext = provider.createContext(universe, getRegularSuites().getHighTier(), runtimeConfig, debugContext);
        provider.installPhase(getRegularSuites(), hotContext, universe, runtimeConfig, debugContext);

        if (CompilerOptions.DumpSketches.getValue()) {
            hotContext.dump(debugContext, "sketch");
        }
        // First pass: compile hot units only; other requests are deferred by the hot executor
        ExecutorService executorService = executor.executorService;
        // The original service was saved just above; installing a HotExecutor makes isHotExecutor
        // true, which turns on deferral in ensureCompiled for the whole first pass.
        installHotExecutor();
        executor.init();
        // Seeds the first pass with hot entry points only; further hot work comes from
        // ensureCalleesCompiled as results finish.
        compileHotEntryPoints();
        executor.start();
        executor.complete();
        executor.shutdown();
        // Second pass: replay the deferred requests with the original executor
        Map<HostedMethod, Set<CompileReason>> reasons = ((HotExecutor) executor.executorService).takeReasons();
        // Must follow takeReasons, which reaches the HotExecutor through executor.executorService;
        // after the swap, ensureCompiled forwards every reason straight to the superclass.
        restoreExecutor(executorService);
        executor.init();
        ensureReasonsCompiled(reasons);
        // Regular entry points follow the replayed requests; ignoreEntryPoint keeps hot entry
        // points from being scheduled a second time.
        scheduleEntryPoints();
        executor.start();
        executor.complete();
        executor.shutdown();
    }

    @Override
    protected void ensureCompiled(HostedMethod method, CompileReason reason) {
        // In the hot pass a HotCompileReason is compiled at once with hot-inlining options, while
        // any other reason, such as a DirectCallReason for a cold callee, is parked in the
        // HotExecutor for the second pass.
        if (isHotExecutor()) {
            if (reason instanceof HotCompileReason) {
                CompileTask task = compilations.get(method);
                assert task == null || task.getReason() instanceof HotCompileReason : "Cold compilations mustn't be scheduled before hot ones!";
                // Replaces the method's graph with a copy carrying the hot options before the
                // request is handed to the superclass.
                enableHotInlining(method);
                super.ensureCompiled(method, reason);
            } else {
                ((HotExecutor) executor.executorService).defer(method, reason);
            }
        } else {
            super.ensureCompiled(method, reason);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void ensureCalleesCompiled(HostedMethod method, CompileReason reason, CompilationResult result) {
        // Cold results, which include all work in the second pass, use the superclass handling
        // unchanged.
        if (!(reason instanceof HotCompileReason)) {
            super.ensureCalleesCompiled(method, reason, result);
            return;
        }

        boolean printHot = CompilerOptions.AOTInlinerPrintHot.getValue();
        StringBuilder inlineInfo = new StringBuilder();
        if (printHot) {
            inlineInfo.append("Hot compilation unit ").append(method.format("%H.%n")).append("\n");
        }

        InlineQueue queue = (InlineQueue) hotContext;
        // Sketch of this hot unit; each call's bytecode position is resolved through it, following
        // the sketches of the methods on the inlined path.
        HostedSketch sketch = queue.getSketches().get(method);

        // Insertion-ordered, so the printed report lists cold sites in the order they first
        // appear, each with a count of repeats.
        Map<CallSiteKey, Integer> coldSites = new LinkedHashMap<>();
        // The negated comparison makes this a max-heap: entries with priorities 5 and 12 come out
        // as 12 first.
        PriorityQueue<QueueEntry> priorityQueue = new PriorityQueue<>((e1, e2) -> -Long.compare(e1.priority, e2.priority));
        for (Infopoint infopoint : result.getInfopoints()) {
            if (infopoint instanceof Call) {
                Call call = (Call) infopoint;
                // Calls with no debug info get an empty path to search.
                BytecodePosition pos = call.debugInfo == null ? null : call.debugInfo.getBytecodePosition();
                List<Sketch.SketchNode<HostedMethod, MethodKey, HostedSketch>> path =
                                pos != null ? sketch.resolvePath(pos, targetMethod -> queue.getSketches().get(targetMethod)) : Collections.emptyList();
                HostedMethod target = (HostedMethod) call.target;
                if (call.direct) {
                    // A direct call is hot if the sketch path has a node for its target; that
                    // node's sketch is rebuilt and stored, and its subtree hotness becomes the
                    // callee's priority.
                    Sketch.SketchNode<HostedMethod, MethodKey, HostedSketch> hotSite = Sketch.findNode(path, target);
                    if (hotSite != null) {
                        queue.putSketch(hotSite.rebuildSketch(sketch), true);
                        priorityQueue.add(new QueueEntry(hotSite.getSubtreeHotnessSum(), target));
                        if (printHot) {
                            appendInlineInfo(inlineInfo, "direct", hotSite, target, 2);
                        }
                    } else {
                        // The reason here is not a HotCompileReason, so during the hot pass this
                        // request is deferred rather than compiled.
                        ensureCompiled(target, new DirectCallReason(method, reason));
                        // hotSite is null in this branch, so direct cold sites merge by target
                        // alone.
                        CallSiteKey coldSiteKey = new CallSiteKey("direct", target, hotSite);
                        coldSites.put(coldSiteKey, coldSites.getOrDefault(coldSiteKey, 0) + 1);
                    }
                } else if (target != null && target.getImplementations() != null) {
                    CallSiteKey coldSiteKey = new CallSiteKey("virtual(" + target.getImplementations().length + " targets)", target, null);
                    boolean hasHotTargets = false;
                    for (HostedMethod implementation : target.getImplementations()) {
                        Sketch.SketchNode<HostedMethod, MethodKey, HostedSketch> hotSite = Sketch.findNode(path, implementation);
                        if (hotSite != null) {
                            queue.putSketch(hotSite.rebuildSketch(sketch), true);
                            priorityQueue.add(new QueueEntry(hotSite.getSubtreeHotnessSum(), implementation));
                            // Only the first hot implementation prints the site header and its own
                            // line; later hot implementations are queued but not printed.
                            if (!hasHotTargets) {
                                hasHotTargets = true;
                                if (printHot) {
                                    appendInlineInfo(inlineInfo, coldSiteKey.description, coldSiteKey.hotSite, coldSiteKey.target, 2);
                                    appendInlineInfo(inlineInfo, "virtual", hotSite, implementation, 3);
                                }
                            }
                        } else {
                            ensureCompiled(implementation, new VirtualCallReason(method, target, reason));
                        }
                    }
                    // A virtual site counts as cold only when none of its implementations matched
                    // the sketch.
                    if (!hasHotTargets) {
                        coldSites.put(coldSiteKey, coldSites.getOrDefault(coldSiteKey, 0) + 1);
                    }
                }
            }
        }
        // Hottest callees are scheduled first
        while (!priorityQueue.isEmpty()) {
            // Each poll goes through the overridden ensureCompiled with a fresh HotCompileReason,
            // so these callees also get hot options.
            ensureCompiled(priorityQueue.poll().method, new HotCompileReason());
        }
        if (printHot) {
            for (Map.Entry<CallSiteKey, Integer> entry : coldSites.entrySet()) {
                CallSiteKey key = entry.getKey();
                Integer value = entry.getValue();
                // Three cold direct calls to one target print as '  |- direct, 3x:  ' followed by
                // the target's holder and name.
                appendInlineInfo(inlineInfo, key.description + ", " + value + "x", key.hotSite, key.target, 2);
            }
            TTY.println(inlineInfo.toString());
        }
    }

    /**
     * Each hot entry point takes the hot path in ensureCompiled.
     */
    private void compileHotEntryPoints() {
        ((InlineQueue) hotContext).getHotEntryPoints().forEach(method -> ensureCompiled(method, new HotCompileReason()));
    }

    @Override
    protected boolean ignoreEntryPoint(HostedMethod method) {
        // Hot entry points were already requested in the first pass, so the second pass's
        // scheduleEntryPoints treats them as ignorable.
        return ((InlineQueue) hotContext).getHotEntryPoints().contains(method);
    }

    private void ensureReasonsCompiled(Map<HostedMethod, Set<CompileReason>> reasons) {
        // Calls the superclass directly and replays each deferred method and reason pair as
        // recorded; a method deferred for several reasons is requested once per reason.
        reasons.forEach((method, reasonSet) -> reasonSet.forEach(reason -> super.ensureCompiled(method, reason)));
    }

    /**
     * Keeps every option the graph already had, sets HotCompilationUnit, and takes each hot tuning
     * knob from the matching CompilerOptions value; the map is copied because the graph's own map
     * is unmodifiable.
     */
    private static void enableHotInlining(HostedMethod method) {
        StructuredGraph graph = method.compilationInfo.getGraph();
        UnmodifiableEconomicMap<OptionKey<?>, Object> options = graph.getOptions().getMap();
        EconomicMap<OptionKey<?>, Object> newOptions = OptionValues.newOptionMap();
        newOptions.putAll(options);
        newOptions.put(HotCompilationOptions.HotCompilationUnit, true);
        newOptions.put(HotCompilationOptions.SmallRootIrPenaltyCoefficient, CompilerOptions.HotCompilationSmallRootIrPenaltyCoefficient.getValue());
        newOptions.put(HotCompilationOptions.LargeChildrenCountPenaltyCoefficient, CompilerOptions.HotCompilationLargeChildrenCountPenaltyCoefficient.getValue());
        newOptions.put(HotCompilationOptions.TypicalGraphSize, CompilerOptions.HotCompilationTypicalGraphSize.getValue());
        newOptions.put(HotCompilationOptions.TypicalGraphSizeInvokeBonus, CompilerOptions.HotCompilationTypicalGraphSizeInvokeBonus.getValue());
        newOptions.put(HotCompilationOptions.ExpansionInertiaBaseValue, CompilerOptions.HotCompilationExpansionInertiaBaseValue.getValue());
        newOptions.put(HotCompilationOptions.CompilerNodePenaltyCoefficient, CompilerOptions.HotCompilationCompilerNodePenaltyCoefficient.getValue());
        newOptions.put(HotCompilationOptions.CutoffCodeSizePenaltyCoefficient, CompilerOptions.HotCompilationCutoffCodeSizePenaltyCoefficient.getValue());
        newOptions.put(HotCompilationOptions.BaseTargetSpending, CompilerOptions.HotCompilationBaseTargetSpending.getValue());
        newOptions.put(HotCompilationOptions.RelativeBenefitInliningCoefficient, CompilerOptions.HotCompilationRelativeBenefitInliningCoefficient.getValue());
        newOptions.put(HotCompilationOptions.MaxPolymorphicDispatches, CompilerOptions.HotCompilationMaxPolymorphicDispatches.getValue());
        newOptions.put(HotCompilationOptions.MinPolymorphicDispatchProbability, CompilerOptions.HotCompilationMinPolymorphicDispatchProbability.getValue());

        // The graph is copied under the same name with the new OptionValues and stored back into
        // compilationInfo, since the options are carried by the graph itself.
        StructuredGraph newGraph = graph.copy(graph.name, null, graph.getDebug(), new OptionValues(newOptions));
        method.compilationInfo.setGraph(newGraph);
    }

    /**
     * True only between installHotExecutor and restoreExecutor in compileAll.
     */
    private boolean isHotExecutor() {
        return executor.executorService instanceof HotExecutor;
    }

    private void installHotExecutor() {
        HotExecutor executor = new HotExecutor();
        this.executor.setExecutorService(executor);
    }

    private void restoreExecutor(ExecutorService executor) {
        this.executor.setExecutorService(executor);
    }

    /**
     * Writes one report line: indentLevel spaces, then '|- ', the description, the target's holder
     * and name, and ' [hot]' when hotSite is non-null.
     */
    private static void appendInlineInfo(StringBuilder inlineInfo, String description,
                    Sketch.SketchNode<HostedMethod, MethodKey, HostedSketch> hotSite, HostedMethod target, int indentLevel) {
        for (int i = 0; i < indentLevel; i++) {
            inlineInfo.append(" ");
        }
        inlineInfo.append("|- ").append(description).append(":  ").append(target.format("%H.%n"));
        inlineInfo.append(hotSite != null ? " [hot]" : "").append("\n");
    }

    /**
     * Marker reason whose type alone routes requests: instanceof checks on it select the hot path
     * in ensureCompiled and ensureCalleesCompiled.
     */
    static class HotCompileReason extends CompileReason {
        HotCompileReason() {
            super(null);
        }

        @Override
        public String toString() {
            return "hot compilation unit";
        }
    }

    /**
     * Pairs a hot callee with its sketch subtree hotness sum, which is the ordering key of the
     * callee priority queue.
     */
    static class QueueEntry {
        final long priority;
        final HostedMethod method;

        QueueEntry(long priority, HostedMethod method) {
            this.priority = priority;
            this.method = method;
        }
    }

    /**
     * Groups identical call sites for the cold-site report; equality covers all three fields, so
     * repeats with the same description and target add to one count.
     */
    static class CallSiteKey {
        final String description;
        final HostedMethod target;
        final Sketch.SketchNode<HostedMethod, MethodKey, HostedSketch> hotSite;

        CallSiteKey(String description, HostedMethod target, Sketch.SketchNode<HostedMethod, MethodKey, HostedSketch> hotSite) {
            this.description = description;
            this.target = target;
            this.hotSite = hotSite;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CallSiteKey that = (CallSiteKey) o;
            return Objects.equals(description, that.description) &&
                            Objects.equals(target, that.target) &&
                            Objects.equals(hotSite, that.hotSite);
        }

        @Override
        public int hashCode() {
            return Objects.hash(description, target, hotSite);
        }
    }
}
