/*
 * Adds an ObjectAccessInstrumentationNode for each object value that a node uses: the address base
 * of fixed and floating memory accesses, the value of a type switch, the inputs of stub
 * intrinsics, the arguments of foreign calls whose descriptor is not a Substrate one, and the
 * input of word casts. Each instrumentation node takes the image heap base, the image heap size
 * and the uncompressed object. It is placed before the node when that node is fixed; for a
 * floating node it is placed after that node's anchor from FloatingAccessAnchorMap, or before the
 * block end if there is none. Afterwards the graph is rescheduled and
 * ObjectAccessDominatorTreeDeduplicationPhase drops instrumentation of an object value that a
 * dominating instrumentation already covers.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.phases;

import com.oracle.svm.core.genscavenge.GCImpl;
import com.oracle.svm.core.genscavenge.remset.RememberedSet;
import com.oracle.svm.core.graal.nodes.FloatingWordCastNode;
import com.oracle.svm.core.graal.nodes.SubstrateCompressionNode;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ImageHeapOffsetInAddressSpaceNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ImageHeapSizeNode;
import com.oracle.svm.enterprise.hosted.profilingframework.nodes.ObjectAccessInstrumentationNode;
import com.oracle.svm.enterprise.profiling.framework.ProfilingData;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.nodes.ReadReservedRegister;

import java.util.ListIterator;
import java.util.function.BiConsumer;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.common.type.AbstractObjectStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeMap;
import jdk.graal.compiler.hotspot.nodes.StubForeignCallNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.AddNode;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.extended.ForeignCall;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.extended.ForeignCallWithExceptionNode;
import jdk.graal.compiler.nodes.java.TypeSwitchNode;
import jdk.graal.compiler.nodes.memory.FixedAccessNode;
import jdk.graal.compiler.nodes.memory.FloatingAccessNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.type.NarrowOopStamp;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.graph.ScheduledNodeIterator;
import jdk.graal.compiler.phases.schedule.SchedulePhase;
import jdk.graal.compiler.replacements.nodes.MemoryKillStubIntrinsicNode;
import jdk.graal.compiler.replacements.nodes.PureFunctionStubIntrinsicNode;
import jdk.graal.compiler.word.WordCastNode;
import jdk.vm.ci.meta.MetaAccessProvider;

/**
 * Instruments object accesses with {@link ObjectAccessInstrumentationNode}s, deduplicated along
 * the dominator tree.
 */
public final class ObjectAccessInstrumentationPhase extends BasePhase<CoreProviders> {

    @Override
    public void run(StructuredGraph graph, CoreProviders context) {
        MetaAccessProvider metaAccess = context.getMetaAccess();

        HostedMethod method = (HostedMethod) graph.method();
        // Methods declared in the remembered set package or in the GC implementation class are
        // left without instrumentation.
        if (excludeFromObjectAccessesInstrumentation(method)) {
            return;
        }

        // A schedule is needed here because the block map and the anchor map are used to place
        // instrumentation for floating nodes.
        SchedulePhase.runWithoutContextOptimizations(graph);
        StructuredGraph.ScheduleResult lastSchedule = graph.getLastSchedule();
        NodeMap<HIRBlock> nodeToBlockMap = lastSchedule.getNodeToBlockMap();
        // The anchors are computed from this schedule before any instrumentation node is added, so
        // they reflect the graph as it was before this phase changed it.
        FloatingAccessAnchorMap floatingAccessAnchorMap = FloatingAccessAnchorMap.create(lastSchedule);

        BiConsumer<Node, ValueNode> instrument = (accessNode, maybeObjectNode) -> instrumentObjectAccessNode(graph, nodeToBlockMap, floatingAccessAnchorMap, metaAccess, accessNode,
                        maybeObjectNode);

        for (Node node : graph.getNodes()) {
            switch (node) {
                case FixedAccessNode accessNode -> instrument.accept(accessNode, accessNode.getAddress().getBase());
                case FloatingAccessNode floatingAccessNode -> instrument.accept(floatingAccessNode, floatingAccessNode.getAddress().getBase());
                case TypeSwitchNode typeSwitchNode -> instrument.accept(typeSwitchNode, typeSwitchNode.value());
                // Every ValueNode input is offered; extractObject discards the ones that are not
                // object values.
                case MemoryKillStubIntrinsicNode _, PureFunctionStubIntrinsicNode _, StubForeignCallNode _ -> {
                    FixedWithNextNode stubIntrinsic = (FixedWithNextNode) node;
                    for (ValueNode input : stubIntrinsic.inputs().filter(ValueNode.class)) {
                        instrument.accept(node, input);
                    }
                }
                case ForeignCallNode _, ForeignCallWithExceptionNode _ -> {
                    ForeignCall foreignCall = (ForeignCall) node;
                    ForeignCallDescriptor descriptor = foreignCall.getDescriptor();
                    // Arguments of Substrate foreign calls are not instrumented.
                    if (!isSubstrateForeignCall(descriptor)) {
                        for (ValueNode value : foreignCall.getArguments()) {
                            instrument.accept(node, value);
                        }
                    }
                }
                case WordCastNode wordCastNode -> instrument.accept(wordCastNode, wordCastNode.getInput());
                case FloatingWordCastNode floatingWordCast -> instrument.accept(floatingWordCast, floatingWordCast.getInput());
                default -> {
                }
            }
        }

        // The graph has changed, so it is scheduled again and dominators are recomputed before
        // deduplication runs.
        SchedulePhase.runWithoutContextOptimizations(graph);
        graph.getLastSchedule().getCFG().computeDominators();
        new ObjectAccessDominatorTreeDeduplicationPhase().apply(graph, context);
    }

    private static boolean excludeFromObjectAccessesInstrumentation(HostedMethod method) {
        String fullyQualifiedTypeName = method.getDeclaringClass().getJavaClass().getName();
        // Both checks are prefix matches, so classes in subpackages of the remembered set package
        // and classes nested in GCImpl, whose names start with the outer name, are also excluded.
        return fullyQualifiedTypeName.startsWith(RememberedSet.class.getPackageName()) || fullyQualifiedTypeName.startsWith(GCImpl.class.getName());
    }

    private static void instrumentObjectAccessNode(StructuredGraph graph, NodeMap<HIRBlock> nodeToBlockMap, FloatingAccessAnchorMap floatingAccessAnchorMap, MetaAccessProvider metaAccess,
                    Node accessNode, ValueNode maybeObjectNode) {
        ValueNode object = extractObject(maybeObjectNode);
        // Nothing is added when the input is not an object, when the access is to a location whose
        // identity is an init location, or when ProfilingData lists the object's type as
        // non-instrumentable.
        if (object == null || isDefinitelyAccessToRuntimeObject(accessNode) || isInstrumentationObject(object, metaAccess)) {
            return;
        }

        // A compressed reference is decoded first, so the instrumentation node receives a full
        // object address.
        ValueNode uncompressedObject = uncompress(object);

        /*
         * The image heap base is the heap base plus the image heap offset in the address space.
         */
        ImageHeapOffsetInAddressSpaceNode imageHeapOffsetInAddressSpace = graph.unique(new ImageHeapOffsetInAddressSpaceNode());
        // graph.unique returns an existing equal node when there is one, so the offset, heap base,
        // sum and size nodes are shared by every instrumentation point in the graph.
        ValueNode heapBaseNode = graph.addOrUnique(ReadReservedRegister.createReadHeapBaseNode(graph));
        ValueNode imageHeapBaseNode = graph.unique(new AddNode(heapBaseNode, imageHeapOffsetInAddressSpace));
        ImageHeapSizeNode imageHeapSize = graph.unique(new ImageHeapSizeNode());

        ObjectAccessInstrumentationNode instrumentationNode = graph.add(new ObjectAccessInstrumentationNode(imageHeapBaseNode, imageHeapSize, uncompressedObject));

        if (accessNode instanceof FixedNode fixedInstrumentedNode) {
            graph.addBeforeFixed(fixedInstrumentedNode, instrumentationNode);
        } else {
            // Floating nodes have no control-flow position of their own, so the instrumentation
            // node is placed at a fixed point in the block where the schedule put the access.
            HIRBlock block = nodeToBlockMap.get(accessNode);
            FixedWithNextNode anchor = floatingAccessAnchorMap.anchor(accessNode);
            // The anchor is null when no FixedWithNextNode came before the floating node in its
            // block's schedule, or when the node is not of a kind that the anchor map records.
            if (anchor == null) {
                graph.addBeforeFixed(block.getEndNode(), instrumentationNode);
            } else {
                graph.addAfterFixed(anchor, instrumentationNode);
            }
        }
    }

    private static boolean isSubstrateForeignCall(ForeignCallDescriptor descriptor) {
        return descriptor instanceof SnippetRuntime.SubstrateForeignCallDescriptor;
    }

    /**
     * Proxies are stripped first, so the value is judged by the node they wrap; null is returned
     * when there is no input or it is not an object.
     */
    private static ValueNode extractObject(ValueNode input) {
        if (input == null) {
            return null;
        }
        ValueNode node = GraphUtil.unproxify(input);
        if (returnsObject(node)) {
            return node;
        }
        return null;
    }

    private static boolean returnsObject(ValueNode node) {
        // A stamp that is always null means the value can never be an object, so it is not treated
        // as one.
        return node != null && node.stamp(NodeView.DEFAULT) instanceof AbstractObjectStamp stamp && !stamp.alwaysNull();
    }

    private static boolean isDefinitelyAccessToRuntimeObject(Node node) {
        return node instanceof FixedAccessNode access && access.getLocationIdentity().isInit();
    }

    private static boolean isInstrumentationObject(ValueNode object, MetaAccessProvider metaAccess) {
        // The type is taken from the value's stamp, so it is the static type the compiler knows
        // for the value, not the type of the object at run time.
        return ProfilingData.singleton().commonInstrumentationData().isTypeNonInstrumentable(object.stamp(NodeView.DEFAULT).javaType(metaAccess).toJavaName());
    }

    private static ValueNode uncompress(ValueNode node) {
        Stamp stamp = node.stamp(NodeView.DEFAULT);
        if (stamp instanceof NarrowOopStamp nos) {
            return SubstrateCompressionNode.uncompress(node.graph(), node, nos.getEncoding());
        } else {
            return node;
        }
    }

    /**
     * Walks each block's scheduled nodes in order, remembering the most recent FixedWithNextNode,
     * and maps each FloatingAccessNode and FloatingWordCastNode to it. The instrumentation node
     * for a floating node can then be inserted right after the fixed node scheduled just before
     * it.
     */
    private static final class FloatingAccessAnchorMap extends ScheduledNodeIterator {

        private final NodeMap<FixedWithNextNode> floatingAnchors;
        private FixedWithNextNode lastFixedWithNextNode;

        /**
         * All blocks are processed at creation, so the map is complete before instrumentation
         * starts adding nodes.
         */
        static FloatingAccessAnchorMap create(StructuredGraph.ScheduleResult schedule) {
            FloatingAccessAnchorMap result = new FloatingAccessAnchorMap(schedule);
            for (HIRBlock block : schedule.getCFG().getBlocks()) {
                result.processNodes(block);
            }
            return result;
        }

        private FloatingAccessAnchorMap(StructuredGraph.ScheduleResult schedule) {
            super(schedule);
            this.floatingAnchors = schedule.getNodeToBlockMap().graph().createNodeMap();
        }

        FixedWithNextNode anchor(Node node) {
            return floatingAnchors.get(node);
        }

        @Override
        protected void processNode(Node node, HIRBlock block, ListIterator<Node> iter) {
            if (node instanceof FixedWithNextNode fixedWithNextNode) {
                lastFixedWithNextNode = fixedWithNextNode;
            } else if (node instanceof FloatingAccessNode || node instanceof FloatingWordCastNode) {
                floatingAnchors.set(node, lastFixedWithNextNode);
            }
            // Resetting at the block end keeps an anchor from one block from being used by a node
            // in the next block processed.
            if (node.equals(block.getEndNode())) {
                lastFixedWithNextNode = null;
            }
        }
    }

    /**
     * Deduplicates instrumentation nodes keyed by their object value node: a second node for the
     * same value on a dominated path is removed.
     */
    private static final class ObjectAccessDominatorTreeDeduplicationPhase extends DominatorTreeDeduplicationPhase<ObjectAccessInstrumentationNode, ValueNode> {

        @Override
        protected Class<ObjectAccessInstrumentationNode> nodeClass() {
            return ObjectAccessInstrumentationNode.class;
        }

        @Override
        protected ValueNode key(ObjectAccessInstrumentationNode node) {
            return node.object();
        }
    }
}
