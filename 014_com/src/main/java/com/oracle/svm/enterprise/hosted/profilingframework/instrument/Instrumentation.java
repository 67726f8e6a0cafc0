/*
 * Defines how a profiling instrumentation, looked up as an image singleton, plugs metadata, build
 * hooks and compiler phases into native-image compilation. For hosted compilations,
 * registerGraalPhases inserts the optional low-tier instrumentation phase and then the
 * instrumentation lowering phase, both just before WriteBarrierAdditionPhase. registerLowering
 * builds InstrumentationSnippets, which registers snippet-based lowerings for the counter-memory,
 * strip-ID and striped-offset nodes. Each of these lowerings acts only once the graph is past
 * low-tier lowering. The counter-memory snippet reads the profiling memory base and calls into the
 * runtime to allocate it when needed.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.AllocateCounterMemoryNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.InstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.StripIDNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.StripedByteOffsetFromProfilingMemoryBaseNode;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.OffHeapStorage;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.util.VMError;

import java.util.ListIterator;
import java.util.Map;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.phases.EconomyLowTier;
import jdk.graal.compiler.core.phases.LowTier;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.GraphState;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.PhaseSuite;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.WriteBarrierAdditionPhase;
import jdk.graal.compiler.phases.tiers.LowTierContext;
import jdk.graal.compiler.phases.tiers.Suites;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetTemplate;
import jdk.graal.compiler.replacements.Snippets;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.ComparableWord;
import org.graalvm.word.Pointer;
import org.graalvm.word.impl.Word;

/**
 * An interface for classes encapsulating profiling instrumentation of hosted methods. An
 * implementing class exports the optimization phases that are inserted into the Graal pipeline.
 * <p>
 * An abstract class {@link InstrumentationNodeLoweringProvider} is provided for convenience.
 */
public interface Instrumentation {

    @Fold
    static Instrumentation singleton() {
        return ImageSingletons.lookup(Instrumentation.class);
    }

    /**
     * True only once the graph's state is past LOW_TIER_LOWERING; earlier lowering rounds see
     * false.
     */
    static boolean shouldLower(ValueNode node) {
        return node.graph().getGraphState().isAfterStage(GraphState.StageFlag.LOW_TIER_LOWERING);
    }

    Metadata.Builder metadataBuilder();

    /**
     * @return true if the given method needs the profiling counters memory to be allocated.
     */
    boolean shouldAllocateCountersMemory(ResolvedJavaMethod method);

    void beforeCompilation(FeatureImpl.BeforeCompilationAccessImpl access);

    void afterHeapLayout(FeatureImpl.AfterHeapLayoutAccessImpl access);

    /**
     * registerGraalPhases does not place this phase; it inserts only the low-tier phase and the
     * lowering phase.
     */
    BasePhase<CoreProviders> highTierInstrumentationPhase();

    /**
     * This phase will be placed before {@link WriteBarrierAdditionPhase}.
     *
     * It may return null if no low tier instrumentation is needed.
     */
    BasePhase<CoreProviders> lowTierInstrumentationPhase();

    /**
     * This phase will be placed before {@link WriteBarrierAdditionPhase}, after the
     * {@link #lowTierInstrumentationPhase}.
     */
    BasePhase<CoreProviders> instrumentationLoweringPhase(CanonicalizerPhase canonicalizer);

    boolean shouldInstrument(HostedMethod method);

    /**
     * Called if an {@link InstrumentationNode} was encountered during lowering.
     */
    default void lower(InstrumentationNode instrumentationNode, LoweringTool tool) {
        // The default fails the build, so an implementation that emits its own InstrumentationNode
        // must override this.
        throw VMError.shouldNotReachHere("Unable to lower InstrumentationNode: %s", instrumentationNode);
    }

    /**
     * Constructing InstrumentationSnippets fills lowerings as a side effect; the instance is not
     * kept.
     */
    default void registerLowering(OptionValues options, Providers providers, Map<Class<? extends Node>, ? super InstrumentationNodeLoweringProvider<?>> lowerings) {
        new Instrumentation.InstrumentationSnippets<>(options, providers, lowerings);
    }

    default void registerGraalPhases(Providers providers, Suites suites, boolean hosted, boolean fallback) {
        // Non-hosted suites are left unchanged.
        if (hosted) {
            PhaseSuite<LowTierContext> lowTierPhase = suites.getLowTier();
            CanonicalizerPhase canonicalizer;
            // The lowering phase gets LowTier's canonicalizer without GVN, or a newly created
            // canonicalizer for the economy low tier.
            if (lowTierPhase instanceof LowTier lowTier) {
                canonicalizer = lowTier.getCanonicalizerWithoutGVN();
            } else {
                assert lowTierPhase instanceof EconomyLowTier : "Unexpected low tier class";
                canonicalizer = CanonicalizerPhase.create();
            }

            // findPhase leaves the cursor just past WriteBarrierAdditionPhase, and previous steps
            // back over it. The adds below therefore land before that phase, in call order: first
            // the low-tier phase, then the lowering phase.
            ListIterator<BasePhase<? super LowTierContext>> cursor = lowTierPhase.findPhase(WriteBarrierAdditionPhase.class);
            cursor.previous();

            BasePhase<CoreProviders> lowTierInstrumentationPhase = lowTierInstrumentationPhase();
            // A null phase is allowed and simply skipped, while the lowering phase is always
            // added.
            if (lowTierInstrumentationPhase != null) {
                cursor.add(lowTierInstrumentationPhase);
            }
            cursor.add(instrumentationLoweringPhase(canonicalizer));
        }
    }

    default void registerSymbolsAsReachable() {
        // do not register anything as reachable by default
    }

    /**
     * lower is final, so every subclass gets the stage check. Before low-tier lowering the node is
     * left untouched, so it survives until a later round.
     */
    abstract class InstrumentationNodeLoweringProvider<T extends ValueNode> implements NodeLoweringProvider<T> {

        @Override
        public final void lower(T node, LoweringTool tool) {
            if (shouldLower(node)) {
                doLower(node, tool);
            }
        }

        public abstract void doLower(T node, LoweringTool tool);
    }

    /**
     * Lowering snippets for the common instrumentation nodes.
     */
    public final class InstrumentationSnippets<T extends ValueNode> extends SubstrateTemplates implements Snippets {

        /**
         * Snippet handles resolved once in the constructor and reused for every lowering of their
         * node type.
         */
        private final SnippetTemplate.SnippetInfo allocateCountersMemoryCheckSnippet;
        private final SnippetTemplate.SnippetInfo stripedByteOffsetFromProfilingMemoryBaseSnippet;
        private final SnippetTemplate.SnippetInfo stripID;

        /**
         * Private constructor, so instances come only from registerLowering. Each snippet is
         * resolved by method name in this class and paired with its node class in lowerings, so
         * the strings must match the snippet method names below. The first snippet also declares
         * PROFILING_LOCATION, the location its read uses.
         */
        private InstrumentationSnippets(OptionValues options, Providers providers, Map<Class<? extends Node>, ? super InstrumentationNodeLoweringProvider<?>> lowerings) {
            super(options, providers);

            allocateCountersMemoryCheckSnippet = snippet(providers, InstrumentationSnippets.class, "allocateCountersMemoryCheckSnippet",
                            InstrumentationData.PROFILING_LOCATION);
            lowerings.put(AllocateCounterMemoryNode.class, new AllocateCounterMemoryNodeLowering());

            stripedByteOffsetFromProfilingMemoryBaseSnippet = snippet(providers, InstrumentationSnippets.class, "stripedByteOffsetFromProfilingMemoryBase");
            lowerings.put(StripedByteOffsetFromProfilingMemoryBaseNode.class, new StripedByteOffsetFromProfilingMemoryBaseNodeLowering());

            stripID = snippet(providers, InstrumentationSnippets.class, "stripID");
            lowerings.put(StripIDNode.class, new StripIDNodeLowering());
        }

        private final class AllocateCounterMemoryNodeLowering extends InstrumentationNodeLoweringProvider<AllocateCounterMemoryNode> {
            @Override
            public void doLower(AllocateCounterMemoryNode node, LoweringTool tool) {
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(allocateCountersMemoryCheckSnippet, node.graph(), tool.getLoweringStage());

                // The argument is a build-time constant, decided for each method from the graph
                // that holds the node.
                args.add("allocate", Instrumentation.singleton().shouldAllocateCountersMemory(node.graph().method()));
                SnippetTemplate template = template(tool, node, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, tool, args);
            }
        }

        private final class StripedByteOffsetFromProfilingMemoryBaseNodeLowering extends InstrumentationNodeLoweringProvider<StripedByteOffsetFromProfilingMemoryBaseNode> {
            @Override
            public void doLower(StripedByteOffsetFromProfilingMemoryBaseNode node, LoweringTool tool) {
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(stripedByteOffsetFromProfilingMemoryBaseSnippet, node.graph(), tool.getLoweringStage());
                // Arguments are bound by name, so each must match a parameter of
                // stripedByteOffsetFromProfilingMemoryBase.
                args.add("stripID", node.stripID());
                args.add("counterID", node.counterID());
                args.add("byteOffset", node.byteOffset());
                SnippetTemplate template = template(tool, node, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, tool, args);
                // The node is removed after instantiation; safeDelete expects it to have no
                // remaining usages by then.
                node.safeDelete();
            }
        }

        private final class StripIDNodeLowering extends InstrumentationNodeLoweringProvider<StripIDNode> {
            @Override
            public void doLower(StripIDNode node, LoweringTool tool) {
                // stripID takes no parameters, so no arguments are added.
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(stripID, node.graph(), tool.getLoweringStage());
                SnippetTemplate template = template(tool, node, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, tool, args);
                node.safeDelete();
            }
        }

        /**
         * Returns the profiling memory base as a raw long, read at offset 0 through the pointer
         * held by OffHeapStorage. When allocate is true and that word is null or -1, the runtime
         * foreign call runs and its result is returned instead. For example, allocate=false with a
         * base of 0 returns 0 and allocates nothing.
         */
        @Snippet(allowMissingProbabilities = true)
        private static long allocateCountersMemoryCheckSnippet(
                        boolean allocate) {
            ComparableWord pointerToMemory = ((Pointer) OffHeapStorage.singleton().pointerToProfilingMemoryBase().get()).readWord(0, InstrumentationData.PROFILING_LOCATION);
            if (allocate && (pointerToMemory.equal(Word.nullPointer()) || pointerToMemory.equal(Word.signed(-1L)))) {
                return runtimeAllocateProfilingCountersMemory(InstrumentationData.ALLOCATE_COUNTERS_MEMORY);
            }
            return pointerToMemory.rawValue();
        }

        /**
         * Computes the offset through OffHeapStorage from the node's strip ID, counter ID and byte
         * offset.
         */
        @Snippet(allowMissingProbabilities = true)
        private static long stripedByteOffsetFromProfilingMemoryBase(long stripID, int counterID, int byteOffset) {
            return OffHeapStorage.singleton().stripedByteOffsetFromProfilingMemoryBase(stripID, counterID, byteOffset);
        }

        /**
         * Reads the current strip ID from the InstrumentationData storage singleton.
         */
        @Snippet(allowMissingProbabilities = true)
        private static long stripID() {
            return InstrumentationData.Storage.singleton().stripID();
        }

        /**
         * Node intrinsic that becomes a ForeignCallNode for the descriptor, which must be a
         * compile-time constant; the snippet passes ALLOCATE_COUNTERS_MEMORY.
         */
        @Node.NodeIntrinsic(ForeignCallNode.class)
        private static native long runtimeAllocateProfilingCountersMemory(@Node.ConstantNodeParameter ForeignCallDescriptor descriptor);
    }
}
