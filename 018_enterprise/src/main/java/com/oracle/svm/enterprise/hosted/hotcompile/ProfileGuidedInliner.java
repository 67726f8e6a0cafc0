package com.oracle.svm.enterprise.hosted.hotcompile;

import com.oracle.graal.phases.preciseinline.priorityinline.PriorityInliner;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.HostedProviders;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.hosted.MethodKey;
import com.oracle.svm.enterprise.hosted.aotprofiling.PgoProfileAggregator;
import com.oracle.svm.enterprise.hosted.phases.ProfileApplyPhase;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.java.MethodCallTargetNode;
import jdk.graal.compiler.phases.OptimisticOptimizations;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.tiers.HighTierContext;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * {@code ProfileGuidedInliner} computes the inlining plan for Profile Guided AOT inlining.
 * It processes the call graphs of all methods and uses profile data to identify the most valuable inlining
 * opportunities. It then creates a queue of highly valuable "sketches" and iteratively merges them. Finally
 * it produces an inlining plan based on the resulting sketch structures.
 */
public class ProfileGuidedInliner implements InliningStrategy {

    private final HostedUniverse universe;
    private final PgoProfileAggregator profile;
    private final PriorityInlinePolicy policy;

    @Platforms(Platform.HOSTED_ONLY.class)
    ProfileGuidedInliner(HostedUniverse universe) {
        this.universe = universe;
        profile = PgoProfileAggregator.instance();
        policy = new PriorityInlinePolicy();
    }

    private static int estimateNodeCount(ResolvedJavaMethod m) {
        // Only hosted methods carry compilation info and a wrapped analysis method, so any other
        // kind is rejected before the casts below.
        GraalError.guarantee(m instanceof HostedMethod, "Hosted method not passed.");
        StructuredGraph graph = ((HostedMethod) m).compilationInfo.getGraph();
        // Prefers the node count of an existing graph; without one, half the bytecode size of the
        // underlying method stands in as a rough node estimate, e.g. 120 bytes of code gives 60.
        return graph != null ? graph.getNodeCount() : ((HostedMethod) m).wrapped.wrapped.getCodeSize() / 2;
    }

    /**
     * Computes an inlining plan for the whole universe.
     *
     * @param highTier high tier optimization suite
     * @param config needed in case graphs need to be constructed
     * @param debugContext needed in case graphs need to be constructed
     * @return fully formed inlining plan
     */
    public InlineQueue computePlan(PhaseSuite<HighTierContext> highTier, RuntimeConfiguration config, DebugContext debugContext) {

        // The caller map is built once, before any sketch is processed, so it reflects the graphs
        // as they are at planning time.
        Map<ResolvedJavaMethod, Set<Pair<ResolvedJavaMethod, MethodKey>>> book = collectCallers();

        InlineQueue inlineQueue = createQueue();
        processQueue(inlineQueue, highTier, debugContext, config, book);
        return inlineQueue;
    }

    /**
     * Construct the call graph by gathering all the callers of each callee, including the callers recorded in
     * the source positions of already inlined code.
     *
     * @return call graph
     */
    @SuppressWarnings("rawtypes")
    private Map<ResolvedJavaMethod, Set<Pair<ResolvedJavaMethod, MethodKey>>> collectCallers() {

        // A linked map and linked sets keep the iteration order stable from one build to the next,
        // so the plan does not depend on hash order.
        Map<ResolvedJavaMethod, Set<Pair<ResolvedJavaMethod, MethodKey>>> book = new LinkedHashMap<>();

        for (HostedMethod hostedCaller : universe.getMethods()) {

            StructuredGraph graph = hostedCaller.compilationInfo.getGraph();
            // Methods without a graph contribute no call sites.
            if (graph == null) {
                continue;
            }
            graph.getNodes(MethodCallTargetNode.TYPE).forEach(callSite -> {

                NodeSourcePosition position = callSite.getNodeSourcePosition();
                // Call sites whose source position carries this BCI marker are skipped and never
                // enter the caller map.
                if (position.getBCI() == -6) {
                    return;
                }
                MethodKey callSiteKey = MethodKey.of(((HostedMethod) position.getMethod()).getWrapped(), position.getBCI());
                ResolvedJavaMethod callee = callSite.targetMethod();

                if (callSite.invokeKind().isDirect()) {

                    // A direct call is recorded only under its declared target.
                    book.computeIfAbsent(callee, m -> new LinkedHashSet<>()).add(
                                    Pair.create(callee, callSiteKey));

                } else {

                    assert callSite.invokeKind().isIndirect();
                    // An indirect call is recorded under every implementation, paired with the
                    // declared method, so the estimators can later resolve which receiver types
                    // reach a given implementation.
                    HostedMethod[] implementations = ((HostedMethod) callee).getImplementations();
                    for (HostedMethod impl : implementations) {

                        book.computeIfAbsent(impl, m -> new LinkedHashSet<>()).add(
                                        Pair.create(callee, callSiteKey));
                    }
                }

                // Collect inlined callers
                ResolvedJavaMethod inlinee = position.getMethod();
                NodeSourcePosition inliner = position.getCaller();
                // Walks the chain of inlining callers so that code already inlined elsewhere is
                // still credited to the method it came from, one entry per inlining level.
                while (inliner != null) {

                    HostedMethod inlinerMethod = (HostedMethod) inliner.getMethod();
                    int inlinerBci = inliner.getBCI();
                    MethodKey inlinerLocation = MethodKey.of(inlinerMethod.getWrapped(), inlinerBci);

                    book.computeIfAbsent(inlinee, m -> new LinkedHashSet<>()).add(
                                    Pair.create(inlinee, inlinerLocation));

                    inlinee = inliner.getMethod();
                    inliner = inliner.getCaller();
                }
            });

        }
        return book;
    }

    @SuppressWarnings("unchecked")
    private InlineQueue createQueue() {

        InlineQueue inlineQueue = new InlineQueue();

        for (Pair<List<MethodKey>, Long> pair : policy.collectHotSites(profile)) {
            // Hot sites arrive hottest first, so the queue is seeded in descending profile order.
            inlineQueue.add(new HostedSketch(pair, ProfileGuidedInliner::estimateNodeCount, universe), false);
        }

        return inlineQueue;
    }

    /**
     * Iteratively choose the most beneficial inlinee and merge it into all its callers (and parent call sites).
     * @param inlineQueue queue of all sketches
     * @param highTier optimization suite
     * @param debugContext needed to construct inlinee graphs
     * @param config needed for constructing inlinee graphs
     * @param book provides call graph data
     */
    private void processQueue(InlineQueue inlineQueue, PhaseSuite<HighTierContext> highTier, DebugContext debugContext, RuntimeConfiguration config,
                    Map<ResolvedJavaMethod, Set<Pair<ResolvedJavaMethod, MethodKey>>> book) {

        OptimisticOptimizations optimism = CompileQueue.getOptimisticOpts();
        // The same total count serves both as the budget for every hotness ratio and as the base
        // for the absolute hot threshold.
        long totalProfileCount = policy.totalProfileCount(profile);
        InlineBenefits benefits = new InlineBenefits(totalProfileCount);
        double hotRequirement = policy.hotThreshold(totalProfileCount);

        // Each step either removes the polled sketch or inlines it; sketches added by tryInline
        // are processed in later rounds.
        while (!inlineQueue.isEmpty()) {

            HostedSketch inlinee = inlineQueue.poll();

            Set<Pair<ResolvedJavaMethod, MethodKey>> listOfCallers = book.get(inlinee.getMethod());
            // A sketch whose method has no recorded callers cannot be inlined anywhere, so it is
            // dropped.
            if (listOfCallers == null) {
                inlineQueue.remove(inlinee);
                continue;
            }

            inlineCandidate(inlinee, listOfCallers, optimism, highTier, debugContext, config, inlineQueue, benefits, hotRequirement);
        }
    }

    /**
     * Inline the sketch of the inlinee into all valuable call sites.
     * @param inlinee candidate sketch
     * @param listOfCallers all the callers of the inlinee
     * @param optimism optimistic optimizations
     * @param highTier optimization suite
     * @param debugContext required for constructing the inlinee graph
     * @param config required for constructing the inlinee graph
     * @param inlineQueue contains all sketches
     * @param benefits inlining benefit data
     * @param hotReq hotness requirement for merging
     */
    private void inlineCandidate(HostedSketch inlinee, Set<Pair<ResolvedJavaMethod, MethodKey>> listOfCallers,
                    OptimisticOptimizations optimism, PhaseSuite<HighTierContext> highTier, DebugContext debugContext, RuntimeConfiguration config,
                    InlineQueue inlineQueue, InlineBenefits benefits, double hotReq) {

        HostedMethod hm = (HostedMethod) inlinee.getMethod();

        // Analysis is cached per method, so a method polled more than once is estimated only on
        // the first poll.
        benefits.analyzeMethod(hm, listOfCallers, profile, optimism, highTier, debugContext, config, universe);
        boolean inlined = false;
        long benefit = benefits.getMethodBenefit(hm);
        long budget = benefits.getBudget();
        Set<LocatedMethod> sites = benefits.getCallees(hm);
        List<Pair<LocatedMethod, Long>> monomorphic = new LinkedList<>();
        for (LocatedMethod locatedMethod : sites) {

            long siteBenefit = benefits.benefitOf(locatedMethod);
            // Only call sites with a positive estimated benefit take part; the list is named
            // monomorphic but holds every such site.
            if (siteBenefit > 0) {
                monomorphic.add(Pair.create(locatedMethod, siteBenefit));
            }
        }

        // With a single beneficial site, the inline is forced past the hotness check at a ratio of
        // 1, because that site receives the whole benefit.
        if (monomorphic.size() == 1) {
            tryInline(monomorphic.get(0).getRight(), 1, monomorphic.get(0).getLeft().getLocations(), inlinee, inlineQueue, budget, hotReq, true);
            return;
        }

        PriorityQueue<Pair<LocatedMethod, Long>> candidates = new PriorityQueue<>((a, b) -> Long.compare(b.getRight(), a.getRight()));
        // list of methods already inlined in the first iteration
        Set<LocatedMethod> firstList = new HashSet<>();

        for (Pair<LocatedMethod, Long> caller : monomorphic) {
            LocatedMethod lm = caller.getLeft();
            long callerBenefit = caller.getRight();
            List<MethodKey> locations = lm.getLocations();
            // Locations running through the heap implementation package are never inlined here.
            if (!policy.avoidsHeapPackage(locations)) {
                continue;
            }
            // Share of the method's total benefit coming from this site; if the total benefit is
            // 0, the division gives infinity or NaN.
            double ratio = (double) callerBenefit / benefit;
            assert ratio <= 1 : "Call ratio must take value between 0 and 1.";
            boolean added = tryInline(callerBenefit, ratio, locations, inlinee, inlineQueue, budget, hotReq);
            if (added) {
                firstList.add(lm);
            } else {
                candidates.add(caller);
            }
            inlined |= added;
        }

        if (inlined) {
            // Starts counting from the sites that already succeeded, so at most AOTExpansionCount
            // + 1 sites in total are accepted per method, counting forced retries. For example,
            // with 2 first-round successes and the default of 3, two more forced attempts are
            // made.
            for (int i = firstList.size(); i <= (int) AOTInlinerOptions.AOTExpansionCount.getValue(); ++i) {

                // Sites that failed the hotness check are retried hottest first, this time forced
                // past the check.
                Pair<LocatedMethod, Long> caller = candidates.poll();
                if (caller == null) {
                    break;
                }
                double ratio = (double) caller.getRight() / benefit;
                tryInline(caller.getRight(), ratio, caller.getLeft().getLocations(), inlinee, inlineQueue, budget, hotReq, true);
            }
        } else {
            // When no site passed the hotness check, the sketch is discarded rather than retried.
            inlineQueue.remove(inlinee);
        }

    }

    /**
     * Expand the inlinee sketch into the given caller context and queue the result.
     * @param callerBenefit profile count of this inlinee within the caller
     * @param ratio said benefit expressed as ratio of how much the inlinee benefits the caller
     * @param locations location path of the inlinee–caller
     * @param sketch the inlinee sketch
     * @param inlineQueue queue of all sketches
     * @param budget total profile count
     * @param hotReq hotness requirement for merging
     */
    private boolean tryInline(long callerBenefit, double ratio, List<MethodKey> locations, HostedSketch sketch, InlineQueue inlineQueue, long budget, double hotReq) {
        return tryInline(callerBenefit, ratio, locations, sketch, inlineQueue, budget, hotReq, false);
    }

    /**
     * Expand the inlinee sketch into the given caller context and queue the result.
     * @param callerBenefit profile count of this inlinee within the caller
     * @param ratio said benefit expressed as ratio of how much the inlinee benefits the caller
     * @param locations location path of the inlinee–caller
     * @param sketch the inlinee sketch
     * @param inlineQueue queue of all sketches
     * @param budget total profile count
     * @param hotReq hotness requirement for merging
     * @param force do not perform a {@code hotNode} check
     */
    private boolean tryInline(long callerBenefit, double ratio, List<MethodKey> locations, HostedSketch sketch,
                    InlineQueue inlineQueue, long budget, double hotReq, boolean force) {

        Sketch.Budget callerBudget = sketch.estimateBudget(Pair.create(locations, callerBenefit), ratio);
        // A forced inline skips only the hotness check; the expansion check below still applies.
        if (!force && !policy.isHotNode(callerBudget, budget)) {
            return false;
        }

        HostedSketch newSketch = (HostedSketch) sketch.scaledSketch(Pair.create(locations, callerBenefit), ratio);
        if (!policy.isWorthExpanding(sketch, newSketch, budget)) {
            return false;
        }

        // queue the expanded sketch only when no queued sketch is worth merging with it
        boolean merge = inlineQueue.countMatching(newSketch, (other, node) -> policy.isWorthMerging(newSketch, (HostedSketch) other, node,
                        budget, hotReq), false) == 0;
        if (merge) {
            inlineQueue.add(newSketch, false);
        }

        return true;
    }

    @Override
    public HotCompilationContext planInlining(PhaseSuite berserker, RuntimeConfiguration config, DebugContext timp) {
        return computePlan(berserker, config, timp);
    }

    /**
     * Profile-based policy deciding which sketches are hot enough to be expanded and merged.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public static class PriorityInlinePolicy extends InlinePolicy {

        /**
         * Both sizes come from the priority inliner options and set the range where sizePenalty
         * grows from 0 to 1.
         */
        private final int typicalGraphSize = (Integer) PriorityInliner.PriorityInlineOptions.TypicalGraphSize.getValue(HostedOptionValues.singleton());
        private final int typicalGraphSizeMax = (Integer) PriorityInliner.PriorityInlineOptions.TypicalGraphSizeMax.getValue(HostedOptionValues.singleton());
        /**
         * Fixed lower bound on the share of the total profile a sketch must hold to count as hot,
         * here 0.03 percent.
         */
        private static final double HotThreshold = 0.0003;
        private static final double ExpandFactor = 5e-05;

        PriorityInlinePolicy() {
        }

        /**
         * @param location list of methods to the first element of a sketch i.e. direct inlinee
         * @return whether the given location avoids classes from the package of the heap implementation
         */
        @SuppressWarnings("all")
        boolean avoidsHeapPackage(List<MethodKey> location) {

            // Matching is by substring on the qualified class name, so subpackages of the heap
            // package are excluded as well.
            String heap = Heap.getHeap().getClass().getPackage().getName();
            for (MethodKey m : location) {
                if (m.getMethod().getDeclaringClass().toJavaName().contains(heap)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * @param profile profile count aggregator
         * @return hot profile entries outside the heap package, hottest first
         */
        @Override
        List<Pair<List<MethodKey>, Long>> collectHotSites(PgoProfileAggregator profile) {

            long totalProfiles = totalProfileCount(profile);
            Map<List<MethodKey>, Long> combined = profile.getCombinedEntryCounts();
            double hotThreshold = hotThreshold(totalProfiles);

            // Entries below the absolute threshold are dropped before sorting; ties keep no
            // guaranteed order.
            return combined.entrySet().stream()
                            .filter(x -> x.getValue() >= hotThreshold)
                            .filter(x -> avoidsHeapPackage(x.getKey()))
                            .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                            .map(x -> Pair.create(x.getKey(), x.getValue()))
                            .collect(Collectors.toList());
        }

        @Override
        long totalProfileCount(PgoProfileAggregator profile) {
            // Entry and branch counts are summed into one total used to form every hotness ratio.
            return profile.getTotalEntryCount() + profile.getTotalBranchCount();
        }

        @Override
        double hotThreshold(long totalProfileCount) {
            // The option is a percentage; with the default 0.125 and a total of 1,000,000, entries
            // need a count of at least 1250.
            return totalProfileCount * (Double) AOTInlinerOptions.HottestPercentageThreshold.getValue(HostedOptionValues.singleton()) / 100d;
        }

        /**
         * A node is hot iff
         * max(hotThreshold, sizePenalty(nodeCount)) < hotnessSum / totalHotness.
         *
         * @param targetBudget budget of a sketch
         * @param totalHotness total profile count
         * @return whether the sketch is hot enough
         */
        @Override
        boolean isHotNode(Sketch.Budget targetBudget, long totalHotness) {
            double penalty = sizePenalty(targetBudget.getNodeCount());
            // Both the profile total and the hotness sum are counts, so a total of zero yields NaN
            // or infinity here.
            double hotness = (double) targetBudget.getHotnessSum() / totalHotness;

            return hotness > Math.max(HotThreshold, penalty);
        }

        /**
         * Expansion is worth it if
         * expandFactor * technicalExpandFactor < newHotness / totalHotness.
         * @param origin sketch before expansion
         * @param expanded sketch after expansion
         * @param totalHotness total profile count
         * @return whether the sketch is hot enough
         */
        @Override
        boolean isWorthExpanding(Sketch<?, ?, ?> origin, Sketch<?, ?, ?> expanded, long totalHotness) {

            // Technical expansion requirement
            double techExpandFactor = 0;
            for (var entry : expanded.getMetrics().getMethodCounts().entrySet()) {
                ResolvedJavaMethod m = entry.getKey();
                int insertCount = entry.getValue();
                int originCount = origin.getMetrics().getCount(m);
                if (insertCount > originCount) {
                    // Every method whose count grows adds n·2^n, so repeated copies become costly
                    // quickly: 1 copy adds 2, while 3 copies add 24.
                    techExpandFactor += insertCount * Math.pow(2, insertCount);
                }
            }
            double expandedHot = (double) expanded.getHotnessSum() / totalHotness;

            return expandedHot > ExpandFactor * techExpandFactor;
        }

        @Platforms(Platform.HOSTED_ONLY.class)
        private double sizePenalty(int targetSize) {

            // Linear penalty: 0 at the typical size and 1 at the maximum, for example a size
            // halfway between the two gives 0.5. Below the typical size the penalty is clamped to
            // 0.
            double penalty = (double) (targetSize - typicalGraphSize) / (typicalGraphSizeMax - typicalGraphSize);
            return penalty >= 0 ? penalty : 0;
        }

        /**
         * Sketches should be merged only if the richer one meets the hotness requirement and outweighs the size penalty
         * of both sketches.
         *
         * @param expander expander sketch (sketch which inlined the graftee)
         * @param graftee the current richest sketch (sketch which received an inline)
         * @param node the current node of the graftee (needed for scaling of the graftee's hotness)
         * @param totalCount total profile count
         * @param hotRequirement hotness requirement
         * @return whether the graftee is hot enough to be merged with the expander
         */
        @Override
        boolean isWorthMerging(HostedSketch expander, HostedSketch graftee, Sketch.SketchNode node, long totalCount,
                        double hotRequirement) {

            double ratio = node.getGraftRatio();
            // The expander's hotness is scaled by the graft ratio of the node, and the larger of
            // that value and the graftee's own hotness is used.
            long benefit = Math.max(graftee.getMetrics().getHotnessSum(), (long) (expander.getMetrics().getHotnessSum() * ratio));
            // The penalty is computed on the combined node count of both sketches.
            double sizeRequirement = sizePenalty(graftee.getMetrics().getNodeCount() + expander.getMetrics().getNodeCount());

            // The benefit has to reach the absolute hot requirement and also exceed the size
            // penalty as a share of the total count.
            return benefit >= hotRequirement && (double) benefit / totalCount > sizeRequirement;
        }

    }

    abstract static class InlinePolicy {

        abstract List<Pair<List<MethodKey>, Long>> collectHotSites(PgoProfileAggregator profile);

        abstract long totalProfileCount(PgoProfileAggregator profile);

        abstract double hotThreshold(long totalProfileCount);

        abstract boolean isHotNode(Sketch.Budget targetBudget, long totalHotness);

        abstract boolean isWorthExpanding(Sketch<?, ?, ?> origin, Sketch<?, ?, ?> expanded, long totalHotness);

        abstract boolean isWorthMerging(HostedSketch expander, HostedSketch graftee, Sketch.SketchNode metrics, long totalCount,
                        double hotRequirement);
    }

    /**
     * Contains inlining benefit data for every candidate method.
     */
    static class InlineBenefits {

        private final Map<ResolvedJavaMethod, MethodBenefit> methodData = new HashMap<>();
        private final Map<LocatedMethod, Long> callBenefits = new HashMap<>();
        private final long budget;

        InlineBenefits(long totalProfileCount) {
            this.budget = totalProfileCount;
        }

        /**
         * Does nothing if the given inlinee method is already analyzed.
         * @param inlinee to be analyzed
         * @param listOfCallers callers of the inlinee method
         * @param aggregator profile data
         * @param optimism optimistic optimizations
         * @param phaseSuite tier context
         * @param debugContext needed to construct a graph
         * @param config needed to construct a graph
         * @param universe needed for method lookup
         */
        public void analyzeMethod(HostedMethod inlinee, Set<Pair<ResolvedJavaMethod, MethodKey>> listOfCallers, PgoProfileAggregator aggregator, OptimisticOptimizations optimism,
                        PhaseSuite<HighTierContext> phaseSuite, DebugContext debugContext, RuntimeConfiguration config, HostedUniverse universe) {
            if (isAnalyzed(inlinee)) {
                return;
            }

            MethodBenefit benefit = new MethodBenefit();
            methodData.put(inlinee, benefit);
            // Both estimators write into the same benefit record and the same location map. For a
            // location both produce, the profile estimate written second replaces the frequency
            // estimate, while the method benefit keeps the sum of the two.
            new FrequencyEstimator().estimateMethod(benefit, listOfCallers, inlinee, callBenefits, aggregator, optimism, phaseSuite, debugContext, config, universe);
            new ProfileEstimator().estimateMethod(benefit, listOfCallers, inlinee, callBenefits, aggregator, optimism, phaseSuite, debugContext, config, universe);
        }

        boolean isAnalyzed(HostedMethod inlinee) {
            // A method counts as analyzed as soon as its record is stored, even before the
            // estimators fill it in.
            return methodData.get(inlinee) != null;
        }

        long getMethodBenefit(HostedMethod method) {
            return methodData.get(method).benefit;
        }

        Set<LocatedMethod> getCallees(HostedMethod method) {
            return methodData.get(method).getCallSites();
        }

        long benefitOf(LocatedMethod callSite) {
            // Unboxes the stored value, so asking about a site that was never estimated throws
            // NullPointerException.
            return callBenefits.get(callSite);
        }

        long getBudget() {
            return budget;
        }

        /**
         * Accumulated benefit and call sites of a method.
         */
        static class MethodBenefit {

            private long benefit = 0;
            private final Set<LocatedMethod> callSites = new HashSet<>();

            long getBenefit() {
                return benefit;
            }

            void addBenefit(long benefit) {
                this.benefit += benefit;
            }

            Set<LocatedMethod> getCallSites() {
                return callSites;
            }

            void addCallSite(LocatedMethod callSite) {
                this.callSites.add(callSite);
            }
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    abstract static class BenefitEstimator<M> {

        /**
         * Compute the benefit of an inlinee method by analyzing how valuable each inline location is.
         * @param method inlinee benefit data structure
         * @param listOfCallers list of callers of the inlinee
         * @param inlinee method to be analyzed
         * @param locationBenefits estimated benefits of each location
         * @param profile provided profile data structure
         */
        void estimateMethod(InlineBenefits.MethodBenefit method, Set<Pair<ResolvedJavaMethod, MethodKey>> listOfCallers, HostedMethod inlinee, Map<LocatedMethod, Long> locationBenefits,
                        PgoProfileAggregator profile, OptimisticOptimizations optimism, PhaseSuite<HighTierContext> phaseSuite, DebugContext debugContext, RuntimeConfiguration config,
                        HostedUniverse universe) {

            long benefitSum = 0;
            for (Pair<ResolvedJavaMethod, MethodKey> pair : listOfCallers) {

                MethodKey callSite = pair.getRight();
                ResolvedJavaMethod virtualCallSite = pair.getLeft();
                Optional<TreeMap<List<MethodKey>, M>> profileData = lookupProfiles(callSite, profile);

                HostedMethod caller = (HostedMethod) universe.lookupAllowUnresolved(callSite.getMethod());
                StructuredGraph callerGraph = caller.compilationInfo.getGraph();
                // Callers without a graph are skipped, so their contexts add no benefit and record
                // no call site.
                if (callerGraph == null) {
                    continue;
                }

                // Uses a one-element array because the lambda below cannot assign a captured
                // local.
                long[] callSum = new long[]{0};
                profileData.ifPresent(profilesByContext -> profilesByContext.forEach((contexts, data) -> {
                    long contextBenefit = estimateSites(caller, callerGraph, contexts, data, optimism, phaseSuite, debugContext, config, universe, virtualCallSite, inlinee);
                    LocatedMethod locatedMethod = LocatedMethod.of(contexts, inlinee);
                    locationBenefits.put(locatedMethod, contextBenefit);
                    method.addCallSite(locatedMethod);
                    callSum[0] += contextBenefit;
                }));
                benefitSum += callSum[0];
            }

            method.addBenefit(benefitSum);
        }

        protected abstract long estimateSites(HostedMethod caller, StructuredGraph callerGraph, List<MethodKey> contexts, M sites, OptimisticOptimizations optimism, PhaseSuite<HighTierContext> phaseSuite,
                        DebugContext debugContext, RuntimeConfiguration config, HostedUniverse universe, ResolvedJavaMethod virtualCaller, HostedMethod inliner);

        abstract Optional<TreeMap<List<MethodKey>, M>> lookupProfiles(MethodKey methodKey, PgoProfileAggregator profile);
    }

    static class FrequencyEstimator extends BenefitEstimator<Long> {

        @Override
        Optional<TreeMap<List<MethodKey>, Long>> lookupProfiles(MethodKey caller, PgoProfileAggregator profile) {
            return profile.getEntryCountsByContext(caller.getMethod(), caller.getIndex());
        }

        @Override
        protected long estimateSites(HostedMethod caller, StructuredGraph callerGraph, List<MethodKey> contexts, Long siteCount, OptimisticOptimizations optimism, PhaseSuite<HighTierContext> phaseSuite,
                        DebugContext debugContext,
                        RuntimeConfiguration config, HostedUniverse universe, ResolvedJavaMethod virtualCaller, HostedMethod inliner) {

            // Works on a copy so that applying context profiles never changes the caller's real
            // graph.
            StructuredGraph graph = (StructuredGraph) callerGraph.copy(debugContext);
            // The first context entry is the call site itself, and any further entries describe
            // the enclosing calling context that is applied as profile data.
            if (contexts.size() > 1) {
                HostedProviders backend = (HostedProviders) config.lookupBackend(caller).getProviders();
                assert !caller.compilationInfo.isDeoptTarget();
                HighTierContext context = new HighTierContext(backend, phaseSuite, optimism);
                new ProfileApplyPhase(contexts.subList(1, contexts.size()), universe, null).apply(graph, context);
            }
            ControlFlowGraph cfg = ControlFlowGraph.compute(graph, true, false, false, false);
            int callSiteBci = contexts.get(0).getIndex();
            // Relative block frequency times the profiled count; for example, a frequency of 0.5
            // and a count of 1000 give 500. The result is truncated to a long.
            double benefit = frequencyAt(cfg, callSiteBci) * siteCount;
            return (long) benefit;
        }

        private static double frequencyAt(ControlFlowGraph cfg, int bci) {

            FixedNode invokeNode = null;
            for (Invoke invoke : cfg.graph.getInvokes()) {

                // Only direct invokes are matched, and the first one found at this BCI wins. A
                // site with no match contributes 0.
                if (invoke.callTarget().invokeKind().isDirect() && invoke.asNode().getNodeSourcePosition().getBCI() == bci) {
                    invokeNode = invoke.asNode();
                    break;
                }
            }

            if (invokeNode == null) {
                return 0;
            }

            return cfg.blockFor(invokeNode).getRelativeFrequency();
        }
    }

    static class ProfileEstimator extends BenefitEstimator<TreeMap<AnalysisType, Long>> {

        @Override
        protected long estimateSites(HostedMethod caller, StructuredGraph callerGraph, List<MethodKey> contexts, TreeMap<AnalysisType, Long> data, OptimisticOptimizations optimism,
                        PhaseSuite<HighTierContext> phaseSuite,
                        DebugContext debugContext, RuntimeConfiguration config, HostedUniverse universe, ResolvedJavaMethod virtualCaller, HostedMethod inliner) {
            long count = 0;
            for (AnalysisType type : data.keySet()) {
                // Counts only the receiver types whose concrete resolution of the declared method
                // is this inlinee.
                AnalysisMethod method = type.resolveConcreteMethod(((HostedMethod) virtualCaller).getWrapped());
                if (inliner.getWrapped().equals(method)) {
                    count += data.get(type);
                }
            }
            return count;
        }

        @Override
        Optional<TreeMap<List<MethodKey>, TreeMap<AnalysisType, Long>>> lookupProfiles(MethodKey caller, PgoProfileAggregator profile) {
            return profile.getTypeCountsByContext(caller.getMethod(), caller.getIndex());
        }
    }
}
