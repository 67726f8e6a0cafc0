/*
 * Contract for a profiling instrumentation registered as an image singleton. It covers storage
 * setup before compilation, the phase that inserts instrumentation, the metadata format, and the
 * lowering of the profiling nodes into snippets. The nested InstrumentationLowering binds three
 * snippet-based lowerings into the lowering map: counter-memory allocation, counter byte-offset
 * computation, and strip-ID retrieval. Implementations override lowerInstrumentation when their
 * InstrumentationNodes need lowering, because the default throws.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import com.oracle.svm.core.graal.snippets.NodeLoweringProvider;
import com.oracle.svm.core.graal.snippets.SubstrateTemplates;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.AllocateCountersNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.InstrumentationNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingTimestampNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ProfilingValueNode;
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
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.ComparableWord;
import org.graalvm.word.Pointer;
import org.graalvm.word.WordFactory;

/**
 * Implements the steps needed for toggling instrumentation including: 1) initialization of the
 * instrumentation storage 2) creation of the mini-compilation phase 3) lowering of the
 * compiler-representation of the instrumentation 4) instantiating the instrumentation data into
 * runtime snippets 5) determination of which metadata format to request
 *
 * See {@link PGOInstrumentation} for the implementation used for PGO.
 */
public interface ProfilingInstrumentation {
    @Fold
    static ProfilingInstrumentation singleton() {
        return ImageSingletons.lookup(ProfilingInstrumentation.class);
    }

    /**
     * Creates the metadata format that will be passed to the implementation when it is time to
     * attach metadata.
     */
    Metadata.Builder createMetadataBuilder();

    /**
     * Returns whether or not the given method may be instrumented in some manner.
     */
    boolean mayBeInstrumentable(ResolvedJavaMethod method);

    /**
     * Sets up the instrumentation storage before compilation.
     */
    void beforeCompilation(FeatureImpl.BeforeCompilationAccessImpl access);

    /**
     * Creates a compilation phase which instrument compiled methods.
     */
    BasePhase<CoreProviders> createInstrumentationPhase();

    /**
     * Returns whether or not the hosted method is instrumentable in some manner. See also
     * {@link #mayBeInstrumentable(ResolvedJavaMethod)}.
     */
    boolean isInstrumentable(HostedMethod method);

    /**
     * Lower the {@link InstrumentationNode} to the appropriate support code depending on its
     * purpose. The default implementation fails.
     */
    default void lowerInstrumentation(InstrumentationNode node, LoweringTool tool) {
        throw VMError.shouldNotReachHere("Unable to lower InstrumentationNode: %s", node);
    }

    /**
     * Registers the snippet-based lowerings of the profiling nodes.
     */
    default void registerLowerings(OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
        // The constructor puts its lowerings into the map as a side effect, so the new instance
        // does not need to be stored.
        new InstrumentationLowering<>(options, providers, lowerings);
    }

    /**
     * Snippet holder whose three lowering providers are inner classes that share the SnippetInfo
     * fields below.
     */
    final class InstrumentationLowering<T extends ValueNode> extends SubstrateTemplates implements Snippets {
        private final SnippetTemplate.SnippetInfo allocateCountersSnippet;
        private final SnippetTemplate.SnippetInfo byteOffsetSnippet;
        private final SnippetTemplate.SnippetInfo stripIdSnippet;

        /**
         * Calls to this method become a ForeignCallNode through RuntimeAllocateCountersPlugin; the
         * descriptor argument must be a constant node.
         */
        @Node.NodeIntrinsic(ForeignCallNode.class)
        private static native void runtimeAllocateProfilingCountersMemory(@Node.ConstantNodeParameter ForeignCallDescriptor descriptor);

        private InstrumentationLowering(OptionValues options, Providers providers, Map<Class<? extends Node>, NodeLoweringProvider<?>> lowerings) {
            super(options, providers);
            // Each snippet name must match a @Snippet method declared below. Each SnippetInfo is
            // assigned before its lowering is registered, and the provider reads that field when
            // it lowers a node.
            this.allocateCountersSnippet = snippet(providers, InstrumentationLowering.class, "allocateCountersMemoryCheckSnippet");
            lowerings.put(AllocateCountersNode.class, new AllocateCountersLowering());
            this.byteOffsetSnippet = snippet(providers, InstrumentationLowering.class, "byteOffsetFromCounterMemoryStart");
            lowerings.put(ProfilingValueNode.class, new CounterOffsetLowering());
            this.stripIdSnippet = snippet(providers, InstrumentationLowering.class, "stripID");
            lowerings.put(ProfilingTimestampNode.class, new StripIdLowering());
        }

        @Snippet(allowMissingProbabilities = true)
        private static void allocateCountersMemoryCheckSnippet() {
            // Loads the pointer to the counters memory from the off-heap storage singleton.
            Pointer heapPointer = InstrumentationData.OffHeapStorage.singleton().pointerToMemoryStart().get();
            // Volatile read of the word at offset 0 under PROFILING_LOCATION, so the check sees
            // the current value rather than a cached one.
            ComparableWord memoryPointer = heapPointer.readWordVolatile(0, InstrumentationData.PROFILING_LOCATION);
            // Allocate the counters memory if it is missing or marked with -1
            if (memoryPointer.equal(WordFactory.nullPointer()) || memoryPointer.equal(WordFactory.signed(-1L))) {
                runtimeAllocateProfilingCountersMemory(InstrumentationData.ALLOCATE_COUNTERS_MEMORY);
            }
        }

        /**
         * The node inputs become parameters: for example, stripID, counterID 3 and byteOffset 8
         * are forwarded as they are to the off-heap storage, which computes the offset.
         */
        @Snippet(allowMissingProbabilities = true)
        private static long byteOffsetFromCounterMemoryStart(long stripID, int counterID, int byteOffset) {
            return InstrumentationData.OffHeapStorage.singleton().byteOffsetFromCounterMemoryStart(stripID, counterID, byteOffset);
        }

        /**
         * Returns the current strip ID from the storage singleton; it lowers
         * ProfilingTimestampNode.
         */
        @Snippet(allowMissingProbabilities = true)
        private static long stripID() {
            return InstrumentationData.Storage.singleton().stripID();
        }

        private class AllocateCountersLowering implements NodeLoweringProvider<AllocateCountersNode> {
            public void lowerAllocateCounters(AllocateCountersNode node, LoweringTool tool) {
                // The allocation node must directly follow the graph start, so the memory check
                // runs at method entry before any counter is used.
                assert ((Object) node.predecessor()).equals(node.graph().start());
                // This snippet takes no parameters, so the arguments carry only the snippet and
                // the graph's guard and lowering stages.
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(allocateCountersSnippet, node.graph().getGuardsStage(), tool.getLoweringStage());
                SnippetTemplate template = template(tool, node, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
            }

            @Override
            public void lower(Node node, LoweringTool tool) {
                lowerAllocateCounters((AllocateCountersNode) node, tool);
            }
        }

        private class CounterOffsetLowering implements NodeLoweringProvider<ProfilingValueNode> {
            public void lowerByteOffset(ProfilingValueNode node, LoweringTool tool) {
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(byteOffsetSnippet, node.graph().getGuardsStage(), tool.getLoweringStage());
                // The node's address, index and value inputs are bound, in that order, to the
                // snippet parameters stripID, counterID and byteOffset.
                args.add("stripID", node.getAddress());
                args.add("counterID", node.getIndex());
                args.add("byteOffset", node.getValue());
                SnippetTemplate template = template(tool, node, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
                // instantiate has already rewired the node's usages to the snippet result, so the
                // now-unused node can be removed.
                node.safeDelete();
            }

            @Override
            public void lower(Node node, LoweringTool tool) {
                lowerByteOffset((ProfilingValueNode) node, tool);
            }
        }

        private class StripIdLowering implements NodeLoweringProvider<ProfilingTimestampNode> {
            public void lowerStripId(ProfilingTimestampNode node, LoweringTool tool) {
                SnippetTemplate.Arguments args = new SnippetTemplate.Arguments(stripIdSnippet, node.graph().getGuardsStage(), tool.getLoweringStage());
                SnippetTemplate template = template(tool, node, args);
                template.setMayRemoveLocation(true);
                template.instantiate(tool.getMetaAccess(), node, SnippetTemplate.DEFAULT_REPLACER, args);
                // As with the offset lowering, the node is deleted only after the snippet has
                // replaced its usages.
                node.safeDelete();
            }

            @Override
            public void lower(Node node, LoweringTool tool) {
                lowerStripId((ProfilingTimestampNode) node, tool);
            }
        }
    }
}
