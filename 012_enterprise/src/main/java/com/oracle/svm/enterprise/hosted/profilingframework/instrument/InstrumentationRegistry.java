/*
 * Declares the image-singleton contract that the profiling instrumentation relies on during the
 * image build, and provides snippet-based lowerings for the three profiling counter nodes. Calls
 * to singleton() are folded into a constant holding the registered implementation.
 * registerLowerings builds a SnippetLowerings, whose constructor prepares one snippet per node
 * class and puts a matching lowering object into the caller's map. During lowering, each of those
 * objects replaces its node with the instantiated snippet graph. lowerNode's default rejects every
 * node handed to it.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.AllocateCountersMemoryCheckNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.CounterBaseNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.CounterOffsetNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingLowerableNode;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Map;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.Snippet;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.spi.LoweringTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.replacements.SnippetTemplate;
import jdk.graal.compiler.replacements.Snippets;
import jdk.graal.compiler.word.Word;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.ComparableWord;
import org.graalvm.word.Pointer;

public interface InstrumentationRegistry {
    @Fold
    static InstrumentationRegistry singleton() {
        return ImageSingletons.lookup(InstrumentationRegistry.class);
    }

    Metadata.Builder getMetadataBuilder();

    boolean isEntryPointMethod(ResolvedJavaMethod method);

    void beforeCompilation(FeatureImpl.BeforeCompilationAccessImpl access);

    BasePhase<CoreProviders> createInstrumentationPhase();

    boolean shouldInstrumentMethod(HostedMethod method);

    /**
     * The default fails the build with the node in the message, so an implementation that expects
     * this method to lower nodes must override it.
     */
    default void lowerNode(ProfilingLowerableNode node, LoweringTool tool) {
        throw VMError.shouldNotReachHere("Unable to lower InstrumentationNode: %s", node);
    }

    /**
     * The new object is not kept; its constructor filling the map is the whole effect.
     */
    default void registerLowerings(OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        new SnippetLowerings<>(options, providers, lowerings);
    }

    /**
     * The three snippet fields are read by the inner lowering classes, so the constructor sets
     * each one before adding the map entry that uses it.
     */
    final class SnippetLowerings<T extends ValueNode> extends SubstrateTemplates implements Snippets {
        private final SnippetTemplate.SnippetInfo allocateCountersSnippet;
        private final SnippetTemplate.SnippetInfo byteOffsetSnippet;
        private final SnippetTemplate.SnippetInfo stripIdSnippet;

        /**
         * Node intrinsic: a call with a constant descriptor becomes a ForeignCallNode, and
         * RuntimeAllocateCountersPlugin performs that expansion while the graph is built.
         */
        @Node.NodeIntrinsic(ForeignCallNode.class)
        private static native void runtimeAllocateProfilingCountersMemory(@Node.ConstantNodeParameter ForeignCallDescriptor descriptor);

        /**
         * Snippets are found by method name, so renaming a snippet method below also requires
         * changing its string here.
         */
        private SnippetLowerings(OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
            super(options, providers);

            allocateCountersSnippet = snippet(providers, SnippetLowerings.class, "allocateCountersMemoryCheckSnippet");
            lowerings.put(AllocateCountersMemoryCheckNode.class, new AllocateCountersLowering());

            byteOffsetSnippet = snippet(providers, SnippetLowerings.class, "byteOffsetFromCounterMemoryStart");
            lowerings.put(CounterOffsetNode.class, new CounterOffsetLowering());

            stripIdSnippet = snippet(providers, SnippetLowerings.class, "stripID");
            lowerings.put(CounterBaseNode.class, new CounterBaseLowering());
        }

        /* Allocates the counter memory at run time when it is null or marked with -1. */
        @Snippet(allowMissingProbabilities = true)
        private static void allocateCountersMemoryCheckSnippet() {
            // A volatile read at offset 0 from the stored pointer, tagged with PROFILING_LOCATION,
            // gives the current start of the counter memory.
            ComparableWord counterMemoryPointer = ((Pointer) InstrumentationData.OffHeapStorage.singleton().pointerToMemoryStart().get())
                    .readWordVolatile(0, InstrumentationData.PROFILING_LOCATION);
            if (counterMemoryPointer.equal(Word.nullPointer()) || counterMemoryPointer.equal(Word.signed(-1L))) {
                runtimeAllocateProfilingCountersMemory(InstrumentationData.ALLOCATE_COUNTERS_MEMORY);
            }
        }

        /**
         * Delegates the offset arithmetic to OffHeapStorage; CounterOffsetLowering binds the three
         * parameters by name from the node's inputs.
         */
        @Snippet(allowMissingProbabilities = true)
        private static long byteOffsetFromCounterMemoryStart(long stripID, int counterID, int byteOffset) {
            return InstrumentationData.OffHeapStorage.singleton().byteOffsetFromCounterMemoryStart(stripID, counterID, byteOffset);
        }

        /**
         * Takes no parameters, so CounterBaseLowering passes no arguments.
         */
        @Snippet(allowMissingProbabilities = true)
        private static long stripID() {
            return InstrumentationData.Storage.singleton().stripID();
        }

        private final class AllocateCountersLowering implements NodeLoweringProvider<AllocateCountersMemoryCheckNode> {
            @Override
            public void lower(Node node, LoweringTool tool) {
                lowerAllocateCounters((AllocateCountersMemoryCheckNode) node, tool);
            }

            public void lowerAllocateCounters(AllocateCountersMemoryCheckNode node, LoweringTool tool) {
                // The check node must directly follow the graph start, so the allocation check
                // runs before anything else in the method.
                assert node.predecessor().equals(node.graph().start());

                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(allocateCountersSnippet, node.graph().getGuardsStage(), tool.getLoweringStage());
                SnippetTemplate template = template(tool, node, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
            }
        }

        private final class CounterOffsetLowering implements NodeLoweringProvider<CounterOffsetNode> {
            @Override
            public void lower(Node n, LoweringTool tool) {
                lowerCounterOffset((CounterOffsetNode) n, tool);
            }

            public void lowerCounterOffset(CounterOffsetNode node, LoweringTool tool) {
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(byteOffsetSnippet, node.graph().getGuardsStage(), tool.getLoweringStage());
                // These names must match the parameter names of byteOffsetFromCounterMemoryStart
                // exactly, or argument binding fails.
                args.add("stripID", node.getStripID());
                args.add("counterID", node.getCounterID());
                args.add("byteOffset", node.getByteOffset());
                SnippetTemplate template = template(tool, node, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);

                // instantiate has already rewired the node's usages to the snippet result, so the
                // node is then removed from the graph.
                node.safeDelete();
            }
        }

        private final class CounterBaseLowering implements NodeLoweringProvider<CounterBaseNode> {
            @Override
            public void lower(Node n, LoweringTool tool) {
                lowerCounterBase((CounterBaseNode) n, tool);
            }

            public void lowerCounterBase(CounterBaseNode node, LoweringTool tool) {
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(stripIdSnippet, node.graph().getGuardsStage(), tool.getLoweringStage());
                SnippetTemplate template = template(tool, node, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);

                // As with the offset lowering, the node is removed once the snippet's value has
                // replaced its usages.
                node.safeDelete();
            }
        }
    }
}
