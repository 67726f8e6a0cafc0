/*
 * Rewrites a compiled method's graph so that the bytes of each String are kept in the array part
 * of a hybrid String object instead of in a separate byte[] referenced by the value field. run
 * drives a fixed sequence of steps that share one set of "string value" nodes: the loads of
 * String.value and the phis and pis derived from them. Collection inlines calls until every use of
 * those values is a known node kind. Each use is then either rebased onto the hybrid array offset
 * or handed a fresh byte[] copy. Finally the loads are folded into their String receivers, stamps
 * are fixed, and String allocations with their value stores become hybrid allocations followed by
 * an array copy.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.graal.jdk.SubstrateObjectCloneWithExceptionNode;
import com.oracle.svm.core.graal.nodes.SubstrateNewHybridInstanceNode;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.core.graal.HybridLayoutUtil;
import com.oracle.svm.enterprise.core.graal.SubstrateArrayIndexOfNode;
import com.oracle.svm.enterprise.core.graal.SubstrateArrayRegionEqualsNode;
import com.oracle.svm.enterprise.core.graal.SubstrateIndexAddressNode;
import com.oracle.svm.enterprise.core.hybrid.ArrayCopyWithExceptionNode;
import com.oracle.svm.enterprise.core.hybrid.HybridFeatureOptions;
import com.oracle.svm.enterprise.hosted.hybrid.StringInliningSupport;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.MapCursor;
import jdk.graal.compiler.core.common.CompilationIdentifier;
import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Graph;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeBitMap;
import jdk.graal.compiler.graph.iterators.NodeIterable;
import jdk.graal.compiler.nodes.AbstractBeginNode;
import jdk.graal.compiler.nodes.AbstractEndNode;
import jdk.graal.compiler.nodes.AbstractMergeNode;
import jdk.graal.compiler.nodes.BeginNode;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.ComputeObjectAddressNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ControlSinkNode;
import jdk.graal.compiler.nodes.ControlSplitNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.FullInfopointNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.PhiNode;
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.ReturnNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.StructuredGraph.ScheduleResult;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.ValuePhiNode;
import jdk.graal.compiler.nodes.ValueProxyNode;
import jdk.graal.compiler.nodes.calc.AddNode;
import jdk.graal.compiler.nodes.calc.IsNullNode;
import jdk.graal.compiler.nodes.calc.ObjectEqualsNode;
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.extended.RawLoadNode;
import jdk.graal.compiler.nodes.java.AccessFieldNode;
import jdk.graal.compiler.nodes.java.ArrayLengthNode;
import jdk.graal.compiler.nodes.java.LoadFieldNode;
import jdk.graal.compiler.nodes.java.LoadIndexedNode;
import jdk.graal.compiler.nodes.java.NewArrayNode;
import jdk.graal.compiler.nodes.java.NewInstanceNode;
import jdk.graal.compiler.nodes.java.StoreFieldNode;
import jdk.graal.compiler.nodes.memory.address.IndexAddressNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.type.StampTool;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.nodes.virtual.CommitAllocationNode;
import jdk.graal.compiler.nodes.virtual.VirtualObjectState;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.common.inlining.InliningUtil;
import jdk.graal.compiler.phases.schedule.SchedulePhase;
import jdk.graal.compiler.replacements.nodes.ArrayCompareToNode;
import jdk.graal.compiler.replacements.nodes.ArrayEqualsNode;
import jdk.graal.compiler.replacements.nodes.ArrayIndexOfNode;
import jdk.graal.compiler.replacements.nodes.ArrayRegionEqualsNode;
import jdk.graal.compiler.replacements.nodes.BasicArrayCopyNode;

/**
 * Replaces the separately allocated byte[] of String.value with the array part of hybrid String
 * instances. All values derived from loads of String.value are collected first, their usages are
 * then rewritten to the hybrid layout, and finally String allocations become hybrid allocations.
 */
public final class StringInliningPhase extends BasePhase<CoreProviders> {
    /**
     * Hosted options for this phase. When PreventStringValueEscaping is true (the default), direct
     * calls that receive a string value are inlined during collection instead of being given a
     * copy of the array.
     */
    public static class Options {
        public static final HostedOptionKey<Boolean> PreventStringValueEscaping = new HostedOptionKey<>(true);
    }

    /**
     * Node classes that may use a string value without special handling during collection.
     * verifyNodeType tests them with isAssignableFrom, so subclasses pass as well; any other user
     * class is a hard error.
     */
    private static final List<Class<?>> allowedNodeTypes = Arrays.asList(FrameState.class, LoadFieldNode.class, LoadIndexedNode.class, ArrayLengthNode.class, FullInfopointNode.class,
                    PhiNode.class, PiNode.class, CallTargetNode.class, IsNullNode.class, CommitAllocationNode.class, VirtualObjectState.class, StoreFieldNode.class, ReturnNode.class,
                    BasicArrayCopyNode.class, RawLoadNode.class, ComputeObjectAddressNode.class, ObjectEqualsNode.class, ArrayEqualsNode.class, ArrayRegionEqualsNode.class,
                    ArrayCompareToNode.class, ArrayIndexOfNode.class, IndexAddressNode.class, SubstrateObjectCloneWithExceptionNode.class);

    /**
     * Returning false opts this phase out of BasePhase's contract verification.
     */
    @Override
    public boolean checkContract() {
        return false;
    }

    /**
     * The order of the steps matters. convertUsages recognises the array side of a use by identity
     * with a load node, so it must run while the loads still exist. removeStringValueLoads then
     * swaps each load for its String receiver. Stamps are fixed after that, and allocations are
     * rewritten last, because stores to String.value are deliberately skipped until then.
     */
    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Only NewInstanceNode String allocations are rewritten later, so no String may appear as
        // a virtual object of a commit allocation.
        assert verifyNoStringVirtualObjects(graph);

        EconomicSet<ValueNode> valueNodes = collectStringValueNodes(graph);
        convertPhiNodes(graph, context, valueNodes);
        convertUsages(graph, context, valueNodes);
        removeStringValueLoads(graph);
        fixStamps(graph, valueNodes);
        replaceStringAllocations(graph, context);

        assert verifyStringInliningDone(graph);
    }

    /**
     * Returns true so that it can be called inside an assert. It checks that string inlining is
     * enabled and that no commit allocation holds a virtual String.
     */
    private static boolean verifyNoStringVirtualObjects(StructuredGraph graph) {
        assert HybridFeatureOptions.useStringInlining();
        for (var allocation : graph.getNodes().filter(CommitAllocationNode.class)) {
            for (var vobj : allocation.getVirtualObjects()) {
                assert !isStringType(vobj.type());
            }
        }
        return true;
    }

    /**
     * FIFO queue with a bitmap of every node ever enqueued, so each node is queued at most once
     * for the life of one worklist, even after it has been taken. Dead nodes are never queued.
     */
    private static class NodeWorklist {
        private final NodeBitMap marks;
        private final ArrayDeque<Node> worklist;

        NodeWorklist(StructuredGraph graph) {
            this.marks = graph.createNodeBitMap();
            this.worklist = new ArrayDeque<>();
        }

        public void addValue(ValueNode value) {
            // Growing the bitmap is needed because inlining adds nodes whose ids lie beyond the
            // size the bitmap was created with.
            marks.grow();
            if (value.isAlive() && !marks.contains(value)) {
                marks.mark(value);
                worklist.add(value);
            }
        }

        /**
         * Same deduplication as addValue, applied to each usage in turn.
         */
        public void addUsages(NodeIterable<Node> usages) {
            marks.grow();
            for (Node usage : usages) {
                if (usage.isAlive() && !marks.contains(usage)) {
                    marks.mark(usage);
                    worklist.add(usage);
                }
            }
        }

        /**
         * ArrayDeque.remove throws on an empty queue, so callers check isEmpty first.
         */
        public Node take() {
            return worklist.remove();
        }

        public boolean isEmpty() {
            return worklist.isEmpty();
        }
    }

    /**
     * Runs to a fixed point. Each round inlines the selected hosted methods and then drains the
     * worklist; inlining during the drain sets modified. After a changed round, LoadFieldNodes
     * created since the round's mark are scanned for new String.value loads. The loop ends only
     * after a round in which nothing changed. The returned set holds only LoadFieldNode, PhiNode
     * and PiNode entries.
     */
    private static EconomicSet<ValueNode> collectStringValueNodes(StructuredGraph graph) {
        NodeWorklist worklist = new NodeWorklist(graph);
        EconomicSet<ValueNode> stringValueNodes = EconomicSet.create();
        /* Step 1: Add all loads of the String.value field into the worklist. */
        addStringLoads(graph.getNodes().filter(LoadFieldNode.class), worklist);
        /* Step 2: Populate the worklist with the String.value users. */
        boolean finished = false;
        do {
            // The mark is taken before inlining, so loads brought in by this round's inlining
            // count as new nodes.
            Graph.Mark mark = graph.getMark();
            boolean modified = inlineHostedMethods(graph);
            while (!worklist.isEmpty()) {
                Node node = worklist.take();
                if (node.isAlive()) {
                    modified |= processWorklistNode(node, worklist, stringValueNodes);
                }
            }
            if (modified) {
                /*
                 * Inlining of small hosted methods can cause loads of the String.value field to
                 * appear without having been digested in step 1.
                 */
                NodeIterable<LoadFieldNode> newLoads = graph.getNewNodes(mark).filter(LoadFieldNode.class);
                addStringLoads(newLoads, worklist);
            } else {
                // Reached only after the inner loop has drained the worklist.
                finished = worklist.isEmpty();
            }
        } while (!finished);

        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after inlining");
        return stringValueNodes;
    }

    /**
     * Enqueues only the loads that read String.value; other field loads are ignored.
     */
    private static void addStringLoads(NodeIterable<LoadFieldNode> newLoads, NodeWorklist worklist) {
        for (LoadFieldNode load : newLoads) {
            if (StringInliningSupport.singleton().isStringValueField(load.field())) {
                worklist.addValue(load);
            }
        }
    }

    /**
     * Inlines every invoke whose target StringInliningSupport selects, using a graph built from
     * the target's hosted compilation info. These targets must be direct calls. Returns whether
     * anything was inlined.
     */
    private static boolean inlineHostedMethods(StructuredGraph graph) {
        boolean modified = false;
        for (Invoke invoke : graph.getInvokes()) {
            HostedMethod target = (HostedMethod) invoke.getTargetMethod();
            if (StringInliningSupport.singleton().shouldInline(target)) {
                CallTargetNode callTarget = invoke.callTarget();
                assert callTarget.invokeKind().isDirect();
                StructuredGraph hostedGraph = target.compilationInfo.createGraph(graph.getDebug(), CompilationIdentifier.INVALID_COMPILATION_ID, true);
                InliningUtil.inline(invoke, hostedGraph, false, target);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Loads, phis and pis carry the array value: each is recorded and its usages are queued. A
     * direct call that receives a string value is inlined when the option is on. A vector array
     * intrinsic is turned into a static invoke and inlined, so its array accesses become ordinary
     * nodes. Every other node is a terminal use and is only type-checked. Returns true if inlining
     * changed the graph.
     */
    private static boolean processWorklistNode(Node current, NodeWorklist worklist, EconomicSet<ValueNode> stringValueNodes) {
        assert current.isAlive();

        boolean modified = false;
        if (current instanceof LoadFieldNode load) {
            assert StringInliningSupport.singleton().isStringValueField(load.field());
            worklist.addUsages(current.usages());
            stringValueNodes.add(load);

        } else if (current instanceof PhiNode phi) {
            worklist.addUsages(current.usages());
            stringValueNodes.add(phi);

        } else if (current instanceof PiNode pi) {
            worklist.addUsages(current.usages());
            stringValueNodes.add(pi);

        } else if (current instanceof CallTargetNode callTarget) {
            Invoke invoke = callTarget.invoke();
            if (invoke.getInvokeKind().isDirect() && Options.PreventStringValueEscaping.getValue()) {
                // The arguments are snapshotted before inlining, because inlining removes the call
                // target together with its argument list.
                List<ValueNode> arguments = callTarget.arguments()
                                .filter(argument -> argument instanceof ValueNode valueNode && stringValueNodes.contains(valueNode))
                                .snapshot();
                HostedMethod target = (HostedMethod) callTarget.targetMethod();
                StructuredGraph hostedGraph = target.compilationInfo.createGraph(current.getDebug(), CompilationIdentifier.INVALID_COMPILATION_ID, true);
                InliningUtil.inline(invoke, hostedGraph, false, target);
                modified = true;
                // After inlining, the body's uses of these arguments appear as new usages. Usages
                // already marked in the worklist are not queued again.
                for (ValueNode arg : arguments) {
                    worklist.addUsages(arg.usages());
                }
            }

        } else if (current instanceof com.oracle.graal.vector.replacements.ArrayIntrinsicNode vectorNode) {
            // The array input is read before replaceWithInvoke, because that call replaces the
            // intrinsic node.
            ValueNode setOp = vectorNode.getArrayInput();
            Invoke invoke = vectorNode.replaceWithInvoke();
            assert invoke.callTarget().invokeKind() == CallTargetNode.InvokeKind.Static;
            HostedMethod target = (HostedMethod) invoke.callTarget().targetMethod();
            StructuredGraph hostedGraph = target.compilationInfo.createGraph(current.getDebug(), CompilationIdentifier.INVALID_COMPILATION_ID, true);
            InliningUtil.inline(invoke, hostedGraph, false, target);
            modified = true;
            worklist.addUsages(setOp.usages());

        } else {
            // Terminal uses stay in the graph untouched here; rewriteStringUsages handles them
            // later.
            verifyNodeType(current);
        }
        return modified;
    }

    /**
     * Throws unless the node's class is, or extends, one of allowedNodeTypes.
     */
    private static void verifyNodeType(Node current) {
        for (Class<?> clazz : allowedNodeTypes) {
            if (clazz.isAssignableFrom(current.getClass())) {
                return;
            }
        }
        GraalError.shouldNotReachHere("Unexpected node type: " + current);
    }

    /**
     * Removes phis with inputs that are not string values from the set and materializes their
     * string value inputs as separate arrays.
     */
    private static void convertPhiNodes(StructuredGraph graph, CoreProviders context, EconomicSet<ValueNode> stringValueNodes) {
        // Repeats until stable, because dropping one entry can invalidate others. Example: phi A
        // merges load L with a null constant, so A is dropped. Phi B merges L and A, so B fails on
        // the next pass, and then a pi on B is dropped because its object is no longer in the set.
        // Dropped pis need no conversion; only dropped phis are collected.
        boolean modified;
        List<PhiNode> toConvert = new ArrayList<>();
        do {
            modified = false;
            for (Node valueNode : stringValueNodes) {
                if (valueNode instanceof PhiNode phi) {
                    if (!allInputsInSet(phi, stringValueNodes)) {
                        toConvert.add(phi);
                        stringValueNodes.remove(phi);
                        modified = true;
                    }
                } else if (valueNode instanceof PiNode pi) {
                    if (!stringValueNodes.contains(pi.object())) {
                        stringValueNodes.remove(pi);
                        modified = true;
                    }
                } else if (valueNode instanceof LoadFieldNode) {
                    continue;
                } else {
                    throw GraalError.shouldNotReachHere("Unexpected node " + valueNode);
                }
            }
        } while (modified);

        // Conversion runs after the set is final, so every phi input that is still a string value
        // gets its own byte[] copy.
        for (PhiNode phi : toConvert) {
            convertPhiInputs(graph, context, phi, stringValueNodes);
        }

        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after converting phi nodes");
    }

    /**
     * True only if every value slot of the phi is in the set; a phi with no values counts as true.
     */
    private static boolean allInputsInSet(PhiNode phi, EconomicSet<ValueNode> stringValueNodes) {
        int valueCount = phi.valueCount();
        for (int i = 0; i < valueCount; i++) {
            if (!stringValueNodes.contains(phi.valueAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The snapshot keeps the indexes aligned with the merge's predecessor ends while the inputs
     * are being replaced. replaceFirstInput changes only one occurrence per call. For phi(L, L,
     * x), slot 0 gets copy1, and on the next iteration the first remaining L (slot 1) gets copy2,
     * each copy inserted before its own end.
     */
    private static void convertPhiInputs(StructuredGraph graph, CoreProviders context, PhiNode phi, EconomicSet<ValueNode> stringValueNodes) {
        AbstractMergeNode merge = phi.merge();
        List<ValueNode> phiValues = phi.values().snapshot();
        for (int i = 0, n = phiValues.size(); i < n; i++) {
            ValueNode input = phiValues.get(i);
            if (stringValueNodes.contains(input)) {
                AbstractEndNode end = merge.phiPredecessorAt(i);
                materializeArrayInput(graph, context, phi, end, input, true);
            }
        }
    }

    /**
     * Each value is rewritten separately. A node replaced while rewriting one value shows up as
     * the replacement node when a later value's usages are snapshotted.
     */
    private static void convertUsages(StructuredGraph graph, CoreProviders context, EconomicSet<ValueNode> stringValueNodes) {
        for (ValueNode valueNode : stringValueNodes) {
            rewriteStringUsages(graph, context, stringValueNodes, valueNode);
        }

        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after converting usages");
    }

    /**
     * offsetDiff is the hybrid array base offset minus the plain byte[] base offset. If those
     * offsets were 16 and 24, offsetDiff would be 8, and a raw access at offset 16 + i would
     * become 24 + i on the String object that later replaces the load. The usages are snapshotted
     * because each rewrite edits the usage list.
     */
    private static void rewriteStringUsages(StructuredGraph graph, CoreProviders context, EconomicSet<ValueNode> stringValueNodes, ValueNode valueNode) {
        MetaAccessProvider metaAccess = context.getMetaAccess();
        int oldOffset = metaAccess.getArrayBaseOffset(getStringElementKind());
        int newOffset = HybridLayoutUtil.getHybridArrayBaseOffset(StringInliningSupport.singleton().getStringType());
        long offsetDiff = newOffset - oldOffset;

        for (Node valueUsage : valueNode.usages().snapshot()) {
            if (!valueUsage.isAlive()) {
                /* Already removed while rewriting an earlier usage. */
                continue;
            } else if (valueUsage instanceof PhiNode phi) {
                // Phi and pi users are themselves members of the set, so they are rewritten when
                // their own turn comes.
                assert stringValueNodes.contains(phi);
                continue;
            } else if (valueUsage instanceof PiNode pi) {
                assert stringValueNodes.contains(pi);
                continue;

            } else if (valueUsage instanceof CallTargetNode callTarget) {
                // Reached only for calls that were not inlined during collection. The argument is
                // replaced by a byte[] copy made just before the invoke.
                assert !callTarget.invokeKind().isDirect() || !Options.PreventStringValueEscaping.getValue() : "must be inlined otherwise";
                Invoke invoke = callTarget.invoke();
                materializeArrayInput(graph, context, callTarget, invoke.asFixedNode(), valueNode, false);
                continue;

            } else if (valueUsage instanceof IsNullNode isNull) {
                // The string value is treated as non-null, so each If testing it is collapsed onto
                // its false branch.
                foldIsNull(isNull, graph);
                continue;

            } else if (valueUsage instanceof CommitAllocationNode commitAllocation) {
                /* Materialize a copy of the array for the virtual object usages. */
                materializeArrayInput(graph, context, commitAllocation, commitAllocation, valueNode, false);
                continue;

            } else if (valueUsage instanceof VirtualObjectState) {
                continue;

            } else if (valueUsage instanceof StoreFieldNode storeField) {
                // Stores to any other field receive a byte[] copy. Stores to String.value are kept
                // as they are.
                if (StringInliningSupport.singleton().isStringValueField(storeField.field())) {
                    /* Handled when the String allocations are replaced. */
                } else {
                    materializeArrayInput(graph, context, storeField, storeField, valueNode, false);
                }
                continue;

            } else if (valueUsage instanceof ReturnNode ret) {
                // The returned array is replaced by a copy made just before the return.
                materializeArrayInput(graph, context, ret, ret, valueNode, false);
                continue;

            } else if (valueUsage instanceof BasicArrayCopyNode basicArrayCopy) {
                // Generic array copies are turned into ArrayCopyWithExceptionNode; nodes already
                // of that class are left as they are.
                lowerArrayCopy(basicArrayCopy, graph);
                continue;

            } else if (valueUsage instanceof RawLoadNode load) {
                // A new RawLoadNode is built with the offset raised by offsetDiff. The object
                // input stays the load for now and becomes the String once the loads are removed.
                assert load.object() == valueNode;
                ValueNode loadOffset = load.offset();
                ValueNode newOffsetNode = ConstantNode.forIntegerKind(JavaKind.Long, offsetDiff, graph);
                loadOffset = graph.addOrUnique(AddNode.create(loadOffset, newOffsetNode, NodeView.DEFAULT));
                RawLoadNode newLoad = new RawLoadNode(valueNode, loadOffset, load.accessKind(), load.getLocationIdentity(), load.isLocationForced(), load.getMemoryOrder());
                graph.replaceFixedWithFixed(load, graph.add(newLoad));
                continue;

            } else if (valueUsage instanceof ComputeObjectAddressNode compAddress) {
                // Same shift as for raw loads, but the node is updated in place through setOffset.
                assert compAddress.getObject() == valueNode;
                ValueNode loadOffset = compAddress.getOffset();
                ValueNode newOffsetNode = ConstantNode.forIntegerKind(JavaKind.Long, offsetDiff, graph);
                loadOffset = graph.addOrUnique(AddNode.create(loadOffset, newOffsetNode, NodeView.DEFAULT));
                compAddress.setOffset(loadOffset);
                continue;

            } else if (valueUsage instanceof ObjectEqualsNode) {
                // Identity comparisons are left as they are.
                continue;

            } else if (valueUsage instanceof ArrayEqualsNode equalsNode) {
                // ArrayEqualsNode has no offsets, so it becomes a region compare with explicit
                // base offsets: newOffset on each side that is this value, and the plain byte[]
                // base offset on the other side. If both sides are this value, both use newOffset.
                // The side that is this value is given the String array type.
                GraalError.guarantee(equalsNode.getKind() == getStringElementKind(), "ArrayEqualsNode on a String array must be of JavaKind.Byte");
                graph.replaceFixedWithFixed(equalsNode, graph.add(new SubstrateArrayRegionEqualsNode(
                                equalsNode.getArray1(), ConstantNode.forIntegerKind(JavaKind.Long, equalsNode.getArray1() == valueNode ? newOffset : oldOffset, graph),
                                equalsNode.getArray2(), ConstantNode.forIntegerKind(JavaKind.Long, equalsNode.getArray2() == valueNode ? newOffset : oldOffset, graph),
                                equalsNode.getLength(), null, Stride.fromJavaKind(equalsNode.getKind()), Stride.fromJavaKind(equalsNode.getKind()),
                                selectStringType(equalsNode.getArray1() == valueNode, null),
                                selectStringType(equalsNode.getArray2() == valueNode, null),
                                equalsNode.getRuntimeCheckedCPUFeatures(), equalsNode.getLocationIdentity())));
                continue;

            } else if (valueUsage instanceof SubstrateArrayRegionEqualsNode equalsNode) {
                // Already carries offsets and types. Only the side or sides equal to this value
                // have their offset shifted by offsetDiff and their type set to String; the other
                // side keeps its own values.
                assert equalsNode.getArrayA() == valueNode || equalsNode.getArrayB() == valueNode;
                graph.replaceFixedWithFixed(equalsNode, graph.add(new SubstrateArrayRegionEqualsNode(
                                equalsNode.getArrayA(), offsetArrayInput(graph, equalsNode.getArrayA(), valueNode, offsetDiff, equalsNode.getOffsetA()),
                                equalsNode.getArrayB(), offsetArrayInput(graph, equalsNode.getArrayB(), valueNode, offsetDiff, equalsNode.getOffsetB()),
                                equalsNode.getLength(), equalsNode.getDynamicStrides(), equalsNode.getStrideA(), equalsNode.getStrideB(),
                                selectStringType(equalsNode.getArrayA() == valueNode, equalsNode.getArrayTypeA()),
                                selectStringType(equalsNode.getArrayB() == valueNode, equalsNode.getArrayTypeB()),
                                equalsNode.getRuntimeCheckedCPUFeatures(), equalsNode.getLocationIdentity())));
                continue;

            } else if (valueUsage instanceof ArrayRegionEqualsNode equalsNode) {
                // The generic node becomes the Substrate variant with the same shifting. The other
                // side's array type is null, because the generic node has none.
                assert equalsNode.getArrayA() == valueNode || equalsNode.getArrayB() == valueNode;
                graph.replaceFixedWithFixed(equalsNode, graph.add(new SubstrateArrayRegionEqualsNode(
                                equalsNode.getArrayA(), offsetArrayInput(graph, equalsNode.getArrayA(), valueNode, offsetDiff, equalsNode.getOffsetA()),
                                equalsNode.getArrayB(), offsetArrayInput(graph, equalsNode.getArrayB(), valueNode, offsetDiff, equalsNode.getOffsetB()),
                                equalsNode.getLength(), equalsNode.getDynamicStrides(), equalsNode.getStrideA(), equalsNode.getStrideB(),
                                selectStringType(equalsNode.getArrayA() == valueNode, null),
                                selectStringType(equalsNode.getArrayB() == valueNode, null),
                                equalsNode.getRuntimeCheckedCPUFeatures(), equalsNode.getLocationIdentity())));
                continue;

            } else if (valueUsage instanceof SubstrateArrayIndexOfNode indexOfArray) {
                // Already the String-typed form, produced by an earlier rewrite of this method;
                // left unchanged.
                assert isStringType(indexOfArray.getArrayType());
                continue;

            } else if (valueUsage instanceof ArrayIndexOfNode indexOfNode) {
                assert indexOfNode.getArrayPointer() == valueNode;
                // The replacement carries the String type and an array offset raised by
                // offsetDiff; every other input is copied over.
                graph.replaceFixedWithFixed(indexOfNode, graph.add(new SubstrateArrayIndexOfNode(
                                indexOfNode.getStride(), StringInliningSupport.singleton().getStringType(), indexOfNode.getVariant(),
                                indexOfNode.getRuntimeCheckedCPUFeatures(), indexOfNode.getLocationIdentity(), indexOfNode.getArrayPointer(),
                                graph.addOrUnique(AddNode.create(indexOfNode.getArrayOffset(), ConstantNode.forIntegerKind(JavaKind.Long, offsetDiff, graph), NodeView.DEFAULT)),
                                indexOfNode.getArrayLength(), indexOfNode.getFromIndex(),
                                indexOfNode.getSearchValues().toArray(ValueNode.EMPTY_ARRAY))));
                continue;

            } else if (valueUsage instanceof SubstrateIndexAddressNode substrateIndexAddress) {
                // Already String-typed; left unchanged.
                assert isStringType(substrateIndexAddress.getArrayType());
                continue;

            } else if (valueUsage instanceof IndexAddressNode indexAddressNode) {
                assert indexAddressNode.getArray() == valueNode;
                // graph.unique lets an identical existing address node be reused instead of adding
                // a duplicate.
                SubstrateIndexAddressNode newAddr = graph.unique(new SubstrateIndexAddressNode(
                                indexAddressNode.getArray(), indexAddressNode.getIndex(), StringInliningSupport.singleton().getStringType(),
                                indexAddressNode.getElementKind()));
                indexAddressNode.replaceAndDelete(newAddr);
                continue;
            } else if (valueUsage instanceof SubstrateObjectCloneWithExceptionNode) {
                // A clone of the array becomes a new byte[] of the same length filled by an array
                // copy. The clone's users are moved to the new array first. The copy then takes
                // the clone's place, and the length and allocation are placed in front of it in
                // that order. Finally the copy is made non-throwing.
                SubstrateObjectCloneWithExceptionNode clone = (SubstrateObjectCloneWithExceptionNode) valueUsage;

                ArrayLengthNode arrayLength = graph.add(new ArrayLengthNode(clone.getObject()));
                NewArrayNode newArrayNode = graph.add(new NewArrayNode(getByteArrayType(context), arrayLength, false, null));
                ValueNode zero = graph.unique(ConstantNode.forInt(0));
                ArrayCopyWithExceptionNode arrayCopy = graph.add(new ArrayCopyWithExceptionNode(clone.getObject(), zero, newArrayNode, zero, arrayLength, getStringElementKind()));
                arrayCopy.setStateAfter(clone.stateAfter());

                clone.replaceAtUsages(newArrayNode);
                graph.replaceWithExceptionSplit(clone, arrayCopy);
                graph.addBeforeFixed(arrayCopy, newArrayNode);
                graph.addBeforeFixed(newArrayNode, arrayLength);
                arrayCopy.replaceWithNonThrowing();
                continue;
            }

            // Remaining users, such as indexed loads, array lengths and frame states, are not
            // rewritten here; they must only be of an allowed type.
            verifyNodeType(valueUsage);
        }
    }

    /**
     * Example: a region compare whose side A is this value with offset o gets o + offsetDiff on
     * side A; side B keeps its offset unchanged.
     */
    private static ValueNode offsetArrayInput(StructuredGraph graph, ValueNode arrayInput, ValueNode valueNode, long offsetDiff, ValueNode oldOffset) {
        return arrayInput == valueNode ? graph.addOrUnique(AddNode.create(oldOffset, ConstantNode.forIntegerKind(JavaKind.Long, offsetDiff, graph), NodeView.DEFAULT)) : oldOffset;
    }

    /**
     * Gives the String type for a side that is the rewritten value, and defaultType otherwise.
     */
    private static ResolvedJavaType selectStringType(boolean cond, ResolvedJavaType defaultType) {
        return cond ? StringInliningSupport.singleton().getStringType() : defaultType;
    }

    private static boolean isStringType(ResolvedJavaType p) {
        return StringInliningSupport.singleton().isStringType(p);
    }

    /**
     * Splices predecessor -> new byte[len] -> copy from arrayInput -> new BeginNode -> beforeNode,
     * and then points the user at the new array. The predecessor is cast to FixedWithNextNode, so
     * beforeNode must not be a BeginNode. The copy has no frame states and cannot throw. With
     * onlyPhi only the first matching input is replaced; otherwise every matching input is.
     */
    private static void materializeArrayInput(StructuredGraph graph, CoreProviders context, ValueNode valueUsage, FixedNode beforeNode, ValueNode arrayInput, boolean onlyPhi) {
        assert !(beforeNode instanceof BeginNode);
        FixedWithNextNode originalPredecessor = (FixedWithNextNode) beforeNode.predecessor();

        // ArrayLengthNode.create may fold to a constant or return a fixed node that is not yet
        // linked; insertAllocationIfDangling places an unlinked one before the new array.
        ValueNode arrayLength = graph.addOrUnique(ArrayLengthNode.create(arrayInput, context.getConstantReflection()));
        NewArrayNode newArrayNode = graph.add(new NewArrayNode(getByteArrayType(context), arrayLength, false));
        ConstantNode zero = (ConstantNode) graph.unique(ConstantNode.forInt(0));
        ArrayCopyWithExceptionNode arrayCopy = graph.add(new ArrayCopyWithExceptionNode(arrayInput, zero, newArrayNode, zero, arrayLength, getStringElementKind()));
        arrayCopy.replaceWithNonThrowing();
        arrayCopy.setStateDuring(null);
        arrayCopy.setStateAfter(null);

        originalPredecessor.setNext(newArrayNode);
        newArrayNode.setNext(arrayCopy);
        AbstractBeginNode newBegin = graph.add(new BeginNode());
        arrayCopy.setNext(newBegin);
        newBegin.setNext(beforeNode);

        insertAllocationIfDangling(newArrayNode, arrayLength, graph);
        if (onlyPhi) {
            valueUsage.replaceFirstInput(arrayInput, newArrayNode);
        } else {
            valueUsage.replaceAllInputs(arrayInput, newArrayNode);
        }
    }

    /**
     * The true successor's control flow is killed and the If is replaced by its false successor.
     * An IsNull used by anything other than an If is an error.
     */
    private static void foldIsNull(IsNullNode isNull, StructuredGraph graph) {
        for (Node isNullUser : isNull.usages().snapshot()) {
            if (isNullUser instanceof IfNode ifNode) {
                GraphUtil.killCFG(ifNode.trueSuccessor());
                graph.removeSplit(ifNode, ifNode.falseSuccessor());
            } else {
                throw GraalError.shouldNotReachHere(isNull + " is used by " + isNullUser);
            }
        }
    }

    /**
     * Copies the frame states over and replaces the node through an exception split. Returns null,
     * and changes nothing, if the node is already an ArrayCopyWithExceptionNode.
     */
    private static ArrayCopyWithExceptionNode lowerArrayCopy(BasicArrayCopyNode arrayCopy, StructuredGraph graph) {
        if (arrayCopy instanceof ArrayCopyWithExceptionNode) {
            return null;
        }
        ArrayCopyWithExceptionNode arrayCopyWithException = graph.add(new ArrayCopyWithExceptionNode(arrayCopy.getSource(), arrayCopy.getSourcePosition(), arrayCopy.getDestination(),
                        arrayCopy.getDestinationPosition(), arrayCopy.getLength(), arrayCopy.getElementKind()));
        arrayCopyWithException.setStateDuring(arrayCopy.stateDuring());
        arrayCopyWithException.setStateAfter(arrayCopy.stateAfter());
        graph.replaceWithExceptionSplit(arrayCopy, arrayCopyWithException);
        return arrayCopyWithException;
    }

    /**
     * Scans every load of String.value in the graph, not only the collected ones. Each load is
     * replaced by its receiver, the String that now holds the bytes itself. The receiver must
     * already be proven non-null.
     */
    private static void removeStringValueLoads(StructuredGraph graph) {
        for (LoadFieldNode loadFieldNode : graph.getNodes().filter(LoadFieldNode.class)) {
            if (StringInliningSupport.singleton().isStringValueField(loadFieldNode.field())) {
                assert StampTool.isPointerNonNull(loadFieldNode.object()) : "there must be an existing null check";
                loadFieldNode.replaceAtUsages(loadFieldNode.object());
                graph.removeFixed(loadFieldNode);
            }
        }
        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after removing LoadField nodes");
    }

    /**
     * Runs after the loads are gone, when phis and pis in the set already consume String objects.
     */
    private static void fixStamps(StructuredGraph graph, EconomicSet<? extends ValueNode> stringValueNodes) {
        applyStamps(graph, stringValueNodes);

        graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "after fixing stamps");
    }

    /**
     * Phis are given the String stamp in place. Each pi is replaced by a new pi with the String
     * stamp, the same object and the same guard. LoadFieldNode entries are skipped because those
     * nodes were deleted in the previous step.
     */
    private static void applyStamps(StructuredGraph graph, EconomicSet<? extends ValueNode> stringValueNodes) {
        Stamp stamp = StringInliningSupport.singleton().getStringStamp();
        for (Node nodeWithStament : stringValueNodes) {
            if (nodeWithStament instanceof PhiNode phi) {
                assert StampTool.isPointerNonNull(phi);
                phi.setStamp(stamp);

            } else if (nodeWithStament instanceof PiNode pi) {
                PiNode replacement = new PiNode(pi.object(), stamp, (ValueNode) pi.getGuard());
                pi.replaceAtUsages(graph.addWithoutUnique(replacement));
                pi.safeDelete();

            } else if (nodeWithStament instanceof LoadFieldNode) {
                /* Ignore, nothing to do. */

            } else {
                throw GraalError.shouldNotReachHere("Unexpected node type: " + nodeWithStament);
            }
        }
    }

    /**
     * Each String allocation with stores to value is handled store by store: a hybrid instance
     * sized by the stored array's length is placed just before the store, and the store becomes a
     * copy into it. With a single store the original allocation is replaced outright; with
     * several, uses are rewired by control flow. String allocations without such stores are
     * dropped when unused, or otherwise become zero-length hybrids. No store to String.value may
     * remain at the end.
     */
    private static void replaceStringAllocations(StructuredGraph graph, CoreProviders context) {
        ValueNode nullPointer = ConstantNode.forConstant(JavaConstant.NULL_POINTER, context.getMetaAccess(), graph);
        ResolvedJavaType byteArrayType = getByteArrayType(context);

        List<VirtualAllocation> multiStringAllocations = new ArrayList<>();
        MapCursor<NewInstanceNode, List<StoreFieldNode>> entries = collectStoreFieldsByAllocation(graph).getEntries();
        while (entries.advance()) {
            NewInstanceNode allocation = entries.getKey();
            List<StoreFieldNode> stores = entries.getValue();
            // Only frame-state users of the original allocation are pointed at a null constant;
            // all other users are redirected later.
            allocation.replaceAtUsages(nullPointer, u -> u instanceof FrameState, false);
            int n = stores.size();
            SubstrateNewHybridInstanceNode[] allocations = new SubstrateNewHybridInstanceNode[n];
            for (int i = 0; i < n; i++) {
                StoreFieldNode storeField = stores.get(i);
                ResolvedJavaType instanceClass = allocation.instanceClass();
                ValueNode arrayInput = storeField.value();
                ValueNode arrayLength = graph.addOrUnique(ArrayLengthNode.create(arrayInput, context.getConstantReflection()));
                SubstrateNewHybridInstanceNode hybridAllocation = graph.add(new SubstrateNewHybridInstanceNode(instanceClass, byteArrayType, arrayLength));
                allocations[i] = hybridAllocation;

                // Placing the hybrid allocation before the store keeps it ahead of the copy that
                // replaces the store.
                graph.addBeforeFixed(storeField, hybridAllocation);
                insertAllocationIfDangling(hybridAllocation, arrayLength, graph);

                splitStoreField(graph, storeField, arrayLength);
            }

            // Example: a String allocated once whose value is stored on two branches gives n = 2,
            // with one hybrid allocation per branch. It is deferred because no single replacement
            // is valid for all of its uses.
            if (n == 1) {
                allocation.replaceAtUsages(allocations[0]);
                graph.removeFixed(allocation);
            } else {
                multiStringAllocations.add(new VirtualAllocation(allocation, allocations));
            }
        }

        if (!multiStringAllocations.isEmpty()) {
            // Rewiring looks up the block of each replacement and each use, so a fresh schedule is
            // required.
            SchedulePhase.runWithoutContextOptimizations(graph);
            ScheduleResult schedule = graph.getLastSchedule();
            for (VirtualAllocation virtualAllocation : multiStringAllocations) {
                // Collects, from each replacement, the control-flow ends it reaches before the
                // next merge, paired with that replacement.
                ArrayDeque<EndValue> ends = new ArrayDeque<>(virtualAllocation.replacementCount());
                for (int i = 0; i < virtualAllocation.replacementCount(); i++) {
                    collectEndNodes(virtualAllocation.replacements[i], virtualAllocation.replacements[i], ends);
                }
                rewireAllocationUses(graph, ends, virtualAllocation.allocation, virtualAllocation.replacements, schedule);

                graph.removeFixed(virtualAllocation.allocation);
            }
        }

        // Any String allocation still present has no store to value.
        for (var uncachedAllocation : stringNewInstances(graph)) {
            if (uncachedAllocation.hasNoUsages()) {
                graph.removeFixed(uncachedAllocation);
            } else {
                SubstrateNewHybridInstanceNode newAllocation = graph.add(
                                new SubstrateNewHybridInstanceNode(uncachedAllocation.instanceClass(),
                                                byteArrayType, graph.unique(ConstantNode.forInt(0))));
                graph.replaceFixedWithFixed(uncachedAllocation, newAllocation);
            }
        }

        // Every store to String.value should have been replaced by splitStoreField at this point.
        for (StoreFieldNode store : graph.getNodes().filter(StoreFieldNode.class)) {
            if (StringInliningSupport.singleton().isStringValueField(store.field())) {
                GraalError.shouldNotReachHere("Unexpected write to String.value: " + store + " in " + graph.method());
            }
        }
    }

    private static NodeIterable<NewInstanceNode> stringNewInstances(StructuredGraph graph) {
        // Matches every NewInstanceNode whose class is the String type.
        return graph.getNodes().filter(NewInstanceNode.class).filter(StringInliningPhase::isStringNewInstance);
    }

    private static boolean isStringNewInstance(Node n) {
        if (n instanceof NewInstanceNode newInstance) {
            return isStringType(newInstance.instanceClass());
        } else {
            return false;
        }
    }

    /**
     * The first phase propagates replacements through merges. Each merge gets one new
     * String-stamped phi, whose slot for an end holds the value arriving there. Once every forward
     * end of a merge is known, the walk continues past the merge with the phi as the value. The
     * loop stops when the allocation has no uses left or no ends remain. The second phase assigns
     * each remaining use a value by block.
     */
    private static void rewireAllocationUses(StructuredGraph graph, ArrayDeque<EndValue> ends, NewInstanceNode allocation,
                    SubstrateNewHybridInstanceNode[] replacements, ScheduleResult schedule) {
        if (!allocation.hasUsages()) {
            return;
        }
        EconomicMap<AbstractMergeNode, PhiNode> phis = EconomicMap.create();
        var visited = EconomicSet.<AbstractMergeNode> create();
        while (allocation.hasUsages() && !ends.isEmpty()) {
            EndValue endValue = ends.remove();
            var end = endValue.end;
            var merge = end.merge();
            // Existing phis that took the original allocation through this end now take the
            // per-path value instead.
            replacePhiValue(merge, allocation, endValue);
            PhiNode newPhi = getOrCreatePhi(graph, phis, merge);
            newPhi.setValueAt(end, endValue.value);
            if (allInputsResolved(newPhi, allocation)) {
                if (!visited.contains(merge)) {
                    /* All inputs of the phi are known, so continue past this merge. */
                    visited.add(merge);
                    collectEndNodes(merge, newPhi, ends);
                }
            }
        }

        ControlFlowGraph cfg = schedule.getCFG();
        // Each replacement sits right before its own store, and at most one replacement may fall
        // in any single block.
        EconomicMap<HIRBlock, SubstrateNewHybridInstanceNode> blockToReplacement = EconomicMap.create(replacements.length);
        for (SubstrateNewHybridInstanceNode replacement : replacements) {
            HIRBlock block = cfg.blockFor(replacement);
            assert !blockToReplacement.containsKey(block);
            blockToReplacement.put(block, replacement);
        }

        for (Node usage : allocation.usages().snapshot()) {

            HIRBlock block;
            if (usage instanceof ValueProxyNode valueProxyNode) {
                // A value proxy is placed by the block of its proxy point.
                block = cfg.blockFor(valueProxyNode.proxyPoint());
            } else {
                block = cfg.blockFor(usage);
            }
            // The walk goes up single-predecessor blocks until it finds a block holding a
            // replacement or one that begins with a merge. Example: a use two blocks below a merge
            // with no replacement in between takes that merge's new phi.
            while (true) {
                SubstrateNewHybridInstanceNode blockReplacement = blockToReplacement.get(block);
                if (blockReplacement != null) {
                    usage.replaceAllInputs(allocation, blockReplacement);
                    break;
                }
                if (block.getBeginNode() instanceof AbstractMergeNode merge) {
                    PhiNode mergePhi = phis.get(merge);
                    assert mergePhi != null;
                    usage.replaceAllInputs(allocation, mergePhi);
                    break;
                }
                assert block.getPredecessorCount() == 1;
                block = block.getFirstPredecessor();
            }
        }

        // New phis that ended up unused are deleted.
        MapCursor<AbstractMergeNode, PhiNode> cursor = phis.getEntries();
        while (cursor.advance()) {
            PhiNode phi = cursor.getValue();
            if (phi.hasNoUsages() && phi.isAlive()) {
                phi.safeDelete();
            }
        }
    }

    /**
     * Only the slot belonging to this end is changed, and only where it holds the original
     * allocation.
     */
    private static void replacePhiValue(AbstractMergeNode merge, NewInstanceNode allocation, EndValue endValue) {
        for (PhiNode phi : merge.phis()) {
            if (phi.valueAt(endValue.end) == allocation) {
                phi.setValueAt(endValue.end, endValue.value);
            }
        }
    }

    /**
     * A new phi starts with every slot null, sized to the merge's predecessor count, and is filled
     * in slot by slot through setValueAt.
     */
    private static PhiNode getOrCreatePhi(StructuredGraph graph, EconomicMap<AbstractMergeNode, PhiNode> phis, AbstractMergeNode merge) {
        PhiNode newPhi = phis.get(merge);
        if (newPhi == null) {
            Stamp stamp = StringInliningSupport.singleton().getStringStamp();
            newPhi = graph.addWithoutUnique(new ValuePhiNode(stamp, merge, new PhiNode[merge.phiPredecessorCount()]));
            phis.put(merge, newPhi);
        }
        return newPhi;
    }

    /**
     * Only forward ends are checked, so a loop's back-edge slots never hold back resolution. A
     * null slot or one still holding the allocation marks a path that has not been reached yet.
     */
    private static boolean allInputsResolved(PhiNode newPhi, NewInstanceNode allocation) {
        int count = newPhi.merge().forwardEndCount();
        for (int i = 0; i < count; i++) {
            ValueNode value = newPhi.valueAt(i);
            if (value == null || value == allocation) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the store with a non-throwing copy of arrayLength bytes from the stored array into
     * the store's object. The copy keeps the store's state after, and the old successor is moved
     * behind a new BeginNode. The length was normally already placed before the hybrid allocation,
     * in which case the final insert does nothing.
     */
    private static ArrayCopyWithExceptionNode splitStoreField(StructuredGraph graph, StoreFieldNode storeField, ValueNode arrayLength) {
        ConstantNode zero = (ConstantNode) graph.unique(ConstantNode.forInt(0));
        ArrayCopyWithExceptionNode arrayCopy = graph.add(new ArrayCopyWithExceptionNode(storeField.value(), zero, storeField.object(), zero, arrayLength, getStringElementKind()));
        arrayCopy.replaceWithNonThrowing();
        arrayCopy.setStateDuring(null);
        arrayCopy.setStateAfter(storeField.stateAfter());
        FixedNode next = storeField.next();
        storeField.setNext(null);
        AbstractBeginNode newBegin = graph.add(new BeginNode());
        arrayCopy.setNext(newBegin);
        newBegin.setNext(next);
        storeField.replaceAndDelete(arrayCopy);
        insertAllocationIfDangling(arrayCopy, arrayLength, graph);
        return arrayCopy;
    }

    /**
     * Follows fixed nodes forward from n and pairs each end node reached with value. Sinks end a
     * path; splits queue all their successors. Started at a merge, the walk proceeds past it,
     * because a merge has a single next node.
     */
    private static void collectEndNodes(FixedNode n, ValueNode value, ArrayDeque<EndValue> ends) {
        ArrayDeque<FixedNode> worklist = new ArrayDeque<>(1);
        worklist.add(n);
        while (!worklist.isEmpty()) {
            FixedNode current = worklist.remove();
            while (true) {
                if (current instanceof AbstractEndNode abstractEnd) {
                    ends.add(new EndValue(value, abstractEnd));
                    break;
                } else if (current instanceof ControlSinkNode) {
                    break;
                } else if (current instanceof FixedWithNextNode fixedWithNext) {
                    current = fixedWithNext.next();
                } else if (current instanceof ControlSplitNode split) {
                    for (Node successor : split.successors()) {
                        worklist.add((FixedNode) successor);
                    }
                    break;
                } else {
                    throw GraalError.shouldNotReachHere("Unexpected node: " + current);
                }
            }
        }
    }

    /**
     * Groups the stores in node iteration order. A store to String.value whose receiver is not a
     * String NewInstanceNode is an error.
     */
    private static EconomicMap<NewInstanceNode, List<StoreFieldNode>> collectStoreFieldsByAllocation(StructuredGraph graph) {
        EconomicMap<NewInstanceNode, List<StoreFieldNode>> multiStringAllocations = EconomicMap.create();
        /* Group the writes to String.value by their String allocation. */
        for (StoreFieldNode storeField : graph.getNodes().filter(StoreFieldNode.class)) {
            if (StringInliningSupport.singleton().isStringValueField(storeField.field())) {
                ValueNode object = storeField.object();
                if (isStringNewInstance(object)) {
                    NewInstanceNode allocation = (NewInstanceNode) object;
                    List<StoreFieldNode> stores = multiStringAllocations.get(allocation);
                    if (stores == null) {
                        stores = new ArrayList<>(1);
                        multiStringAllocations.put(allocation, stores);
                    }
                    stores.add(storeField);
                } else {
                    throw GraalError.shouldNotReachHere("Unexpected type: " + object.getClass());
                }
            }
        }
        return multiStringAllocations;
    }

    private static void insertAllocationIfDangling(FixedNode fixedNode, ValueNode arrayLength, StructuredGraph graph) {
        // Only an array length that is a fixed node not yet linked into control flow is inserted;
        // a folded constant or an already placed node is left alone.
        if (arrayLength instanceof FixedWithNextNode arrayLengthFixed && arrayLengthFixed.next() == null) {
            graph.addBeforeFixed(fixedNode, arrayLengthFixed);
        }
    }

    /**
     * String bytes are handled as JavaKind.Byte in every copy, compare and offset computed here.
     */
    private static JavaKind getStringElementKind() {
        return JavaKind.Byte;
    }

    /**
     * Returns the resolved type of the primitive byte; callers pass it as the element type of new
     * arrays and of hybrid array parts.
     */
    private static ResolvedJavaType getByteArrayType(CoreProviders context) {
        return context.getMetaAccess().lookupJavaType(byte.class);
    }

    /* Verifies that no String allocation and no access to String.value remains. */
    private static boolean verifyStringInliningDone(StructuredGraph graph) {
        // No String allocation may remain, and no field access, load or store, may still target
        // String.value.
        assert assertEmpty(stringNewInstances(graph));
        assert assertEmptyWithMessage(graph.getNodes().filter(AccessFieldNode.class)
                        .filter(n -> StringInliningSupport.singleton().isStringValueField(((AccessFieldNode) n).field())), "Expected all AccessFieldNodes on String.value to have been removed");
        return true;
    }

    /**
     * Returns true so that it can be used inside an assert; on failure it reports the remaining
     * nodes.
     */
    private static boolean assertEmpty(NodeIterable<?> iterable) {
        assert iterable.isEmpty() : iterable.snapshot();
        return true;
    }

    private static boolean assertEmptyWithMessage(NodeIterable<?> iterable, String errorMessage) {
        assert iterable.isEmpty() : errorMessage + ": " + iterable.snapshot();
        return true;
    }

    /**
     * A value paired with the end through which it flows into a merge.
     */
    private static class EndValue {

        EndValue(ValueNode value, AbstractEndNode end) {
            this.value = value;
            this.end = end;
        }

        final ValueNode value;
        final AbstractEndNode end;
    }

    /**
     * A String allocation that had several value stores, with one hybrid replacement per store, in
     * store order.
     */
    private static class VirtualAllocation {

        final NewInstanceNode allocation;
        final SubstrateNewHybridInstanceNode[] replacements;

        VirtualAllocation(NewInstanceNode allocation, SubstrateNewHybridInstanceNode[] replacements) {
            this.allocation = allocation;
            this.replacements = replacements;
        }

        public int replacementCount() {
            return replacements.length;
        }
    }
}
