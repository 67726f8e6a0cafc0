/*
 * Rewrites a method's compiler graph so that a String keeps its byte data inline, as a hybrid
 * object, instead of pointing to a separate value array. The phase first inlines String
 * constructors and direct callees that receive the array, and collects the set of nodes that carry
 * it: field loads, phis and pis. It then drops phis and pis that also see other values, giving
 * them a copy instead. Next it rewrites every remaining usage, replaces the field loads with the
 * String itself and resets stamps. Last, it turns String allocations and their value stores into
 * hybrid allocations filled by an inline copy. The same node set is passed through every step, and
 * the steps must run in this order.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.vector.replacements.CopyOfNode;
import com.oracle.svm.core.graal.jdk.SubstrateObjectCloneWithExceptionNode;
import com.oracle.svm.core.graal.nodes.SubstrateNewHybridInstanceNode;
import com.oracle.svm.enterprise.core.graal.HybridArrayOpSupport;
import com.oracle.svm.enterprise.core.graal.SubstrateHybridArrayIndexOfNode;
import com.oracle.svm.enterprise.core.graal.SubstrateHybridArrayRegionEqualsNode;
import com.oracle.svm.enterprise.core.graal.SubstrateHybridIndexAddressNode;
import com.oracle.svm.enterprise.core.hybrid.StringInliningSupport;
import com.oracle.svm.enterprise.core.hybrid.SubstrateHybridArraycopyNode;
import com.oracle.svm.enterprise.hosted.hybrid.HostedStringSupport;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.core.option.HostedOptionKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jdk.graal.compiler.core.common.CompilationIdentifier;
import jdk.graal.compiler.core.common.Stride;
import jdk.graal.compiler.core.common.type.Stamp;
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
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.ValuePhiNode;
import jdk.graal.compiler.nodes.ValueProxyNode;
import jdk.graal.compiler.nodes.VirtualState;
import jdk.graal.compiler.nodes.calc.AddNode;
import jdk.graal.compiler.nodes.calc.IsNullNode;
import jdk.graal.compiler.nodes.calc.ObjectEqualsNode;
import jdk.graal.compiler.nodes.cfg.HIRBlock;
import jdk.graal.compiler.nodes.extended.PublishWritesNode;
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
import jdk.graal.compiler.nodes.virtual.VirtualObjectNode;
import jdk.graal.compiler.nodes.virtual.VirtualObjectState;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.inlining.InliningUtil;
import jdk.graal.compiler.phases.schedule.SchedulePhase;
import jdk.graal.compiler.replacements.nodes.ArrayCompareToNode;
import jdk.graal.compiler.replacements.nodes.ArrayEqualsNode;
import jdk.graal.compiler.replacements.nodes.ArrayIndexOfNode;
import jdk.graal.compiler.replacements.nodes.ArrayRegionEqualsNode;
import jdk.graal.compiler.replacements.nodes.BasicArrayCopyNode;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;

/**
 * Compiler phase over CoreProviders with no instance state. Every helper is static and gets the
 * graph and context as arguments.
 */
public final class StringInliningPhase extends BasePhase<CoreProviders> {

    /**
     * Holds the hosted options that steer this phase.
     */
    public static class StringInliningOptions {
        /**
         * Defaults to true. When true, a direct call that receives a String.value array is inlined
         * during marking. When false, such a call is handled like an indirect one, and the callee
         * gets a fresh byte[] copy instead.
         */
        public static final HostedOptionKey<Boolean> PreventStringValueEscaping = new HostedOptionKey<>(true);
    }

    /**
     * Inlines the {@code String.value} byte array into the hybrid String object. Loads of
     * {@code String.value} are replaced with the String object itself, references to the array
     * that escape get a copy of it, and String allocations are turned into hybrid allocations.
     *
     * Some {@link #STRING_VALUE_ALLOWED_USAGES usages} of String.value nodes are allowed and only
     * need their offsets or array types adjusted, e.g., array copies and array comparisons.
     */
    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Runs only with assertions enabled. The helper returns true, so the assert itself never
        // fails on its own account.
        assert checkPreConditions(graph);

        // The returned set holds the loads, phis and pis through which the array flows. Later
        // steps read and shrink this set.
        EconomicSet<ValueNode> stringValueNodes = inlineMethodsAndMarkStringValueNodes(graph, context);

        // Must come before usage conversion. It removes mixed phis and pis from the set and
        // inserts copies at their inputs, so the next step never sees them as String.value nodes.
        processStringValuePhiNodes(graph, context, stringValueNodes);

        // Runs while the String.value loads still exist. Several rewrites compare operands by
        // identity with the load node (for example array1 == stringValueNode), and that only works
        // before the loads are replaced.
        convertStringValueUsages(graph, context, stringValueNodes);

        // After this, every former array reference is the String object itself.
        removeStringValueFieldLoads(graph);

        // Must follow load removal. Phis and pis now carry Strings rather than byte arrays, so
        // their stamps have to change.
        fixStamps(graph, stringValueNodes);

        // Runs last, because stores to String.value were deliberately skipped during usage
        // conversion and are turned into copies here.
        handleStringAllocations(graph, context);

        assert checkPostConditions(graph);
    }

    @Override
    public boolean checkContract() {
        // Returning false opts this phase out of the base phase's contract checking.
        return false;
    }

    private static boolean checkPreConditions(StructuredGraph graph) {
        // The phase expects string inlining to be enabled whenever it runs.
        assert StringInliningSupport.useStringInlining();
        /*
         * No virtual String objects are expected in the graph.
         */
        for (CommitAllocationNode commitAlloc : graph.getNodes().filter(CommitAllocationNode.class)) {
            for (VirtualObjectNode n : commitAlloc.getVirtualObjects()) {
                assert !isStringClass(n.type());
            }
        }
        // Returns true so the whole check can be wrapped in an assert.
        return true;
    }

    /**
     * The following method implements inlining and dataflow analysis to find all String.value nodes
     * in the method. The inlining is performed iteratively because new opportunities for inlining
     * may arise after inlining a method.
     */
    private static EconomicSet<ValueNode> inlineMethodsAndMarkStringValueNodes(StructuredGraph graph, CoreProviders context) {
        // The work list remembers every node ever queued, across all rounds, so each node is
        // classified at most once.
        StringInliningWorkList workList = new StringInliningWorkList(graph);
        EconomicSet<ValueNode> stringValueNodes = EconomicSet.create();
        /*
         * Start from all loads of String.value.
         */
        queueStringValueLoadFieldNodes(graph.getNodes().filter(LoadFieldNode.class), workList);
        // Each round inlines all String constructor calls and then drains the work list, which may
        // inline more callees. If anything was inlined, loads of String.value that came with the
        // inlined bodies start the next round. The loop ends after a round that inlines nothing.
        while (true) {
            // The mark is taken before any inlining of this round. getNewNodes then returns nodes
            // from both constructor inlining and callee inlining.
            Graph.Mark mark = graph.getMark();
            // A constructor call disappears once inlined, so a later round finds one only if a
            // newly inlined body brought another.
            boolean inlined = inlineStringConstructors(graph);
            while (!workList.isEmpty()) {
                var node = workList.remove();
                // Inlining a callee can delete nodes that were still queued, such as call targets
                // or nodes of the replaced invoke.
                if (node.isAlive()) {
                    inlined |= inlineMethodsAndMarkStringValueNodes(node, workList, stringValueNodes, graph, context);
                }
            }
            if (inlined) {
                // Only loads created in this round are scanned. Older ones were already queued,
                // and the work list would skip them anyway.
                queueStringValueLoadFieldNodes(graph.getNewNodes(mark).filter(LoadFieldNode.class), workList);
            } else {
                // A round without inlining still drains the whole work list in the inner loop, so
                // nothing can be left pending here.
                assert workList.isEmpty();
                break;
            }
        }
        graph.getDebug().dump(3, graph, "after inlining");
        return stringValueNodes;
    }

    private static void queueStringValueLoadFieldNodes(NodeIterable<LoadFieldNode> loadFieldNodes, StringInliningWorkList workList) {
        // Only loads of the String.value field are queued; loads of other fields are ignored.
        var stringSupport = HostedStringSupport.singleton();
        for (var loadField : loadFieldNodes) {
            if (stringSupport.isStringValueField(loadField.field())) {
                workList.queue(loadField);
            }
        }
    }

    /**
     * Inlining a String constructor puts its store to String.value into this graph, with the
     * caller's new String as receiver. getStringValueStores later relies on that shape and throws
     * for a store whose receiver is anything else. Returns true if at least one constructor call
     * was inlined.
     */
    private static boolean inlineStringConstructors(StructuredGraph graph) {
        boolean inlined = false;
        for (var invoke : graph.getInvokes()) {
            HostedMethod targetMethod = (HostedMethod) invoke.getTargetMethod();
            if (HostedStringSupport.singleton().isStringConstructor(targetMethod)) {
                CallTargetNode callTarget = invoke.callTarget();
                // Constructors are invoked directly, so the target method is the exact callee
                // whose graph is inlined.
                assert callTarget.invokeKind().isDirect();
                StructuredGraph calleeGraph = targetMethod.compilationInfo.createGraph(graph.getDebug(), graph.getOptions(), CompilationIdentifier.INVALID_COMPILATION_ID, true);
                InliningUtil.inline(invoke, calleeGraph, false, targetMethod);
                inlined = true;
            }
        }
        return inlined;
    }

    /**
     * @return true if we have inlined a String.value-using method
     */
    private static boolean inlineMethodsAndMarkStringValueNodes(Node node, StringInliningWorkList workList, EconomicSet<ValueNode> stringValueNodes, StructuredGraph graph,
                    CoreProviders context) {
        // Queued nodes that died were already skipped by the caller, so only live nodes arrive
        // here.
        assert node.isAlive();
        boolean inlined = false;
        // A load of String.value is a source of the array. Every node that uses it is queued for
        // classification.
        if (node instanceof LoadFieldNode loadFieldNode) {
            assert HostedStringSupport.singleton().isStringValueField(loadFieldNode.field());
            workList.queue(node.usages());
            stringValueNodes.add(loadFieldNode);
        } else if (node instanceof PhiNode phiNode) {
            workList.queue(node.usages());
            stringValueNodes.add(phiNode);
        } else if (node instanceof PiNode piNode) {
            workList.queue(node.usages());
            stringValueNodes.add(piNode);
        } else if (node instanceof CallTargetNode callTarget) {
            /*
             * Direct callees receiving a String.value are inlined so that the array does not
             * escape.
             */
            Invoke invoke = callTarget.invoke();
            // For an indirect call, or with the option off, nothing happens here. The call target
            // stays a usage, and convertStringValueUsages hands the callee a copy.
            if (invoke.getInvokeKind().isDirect() && StringInliningOptions.PreventStringValueEscaping.getValue()) {
                // store all arguments that are String.value nodes
                List<ValueNode> stringValueArguments = callTarget.arguments().filter(n -> n instanceof ValueNode && stringValueNodes.contains((ValueNode) n)).snapshot();
                HostedMethod callee = (HostedMethod) callTarget.targetMethod();
                StructuredGraph calleeGraph = callee.compilationInfo.createGraph(node.getDebug(), graph.getOptions(), CompilationIdentifier.INVALID_COMPILATION_ID, true);
                // Marks the graph so that canonicalization below touches only the nodes copied in
                // from the callee.
                Graph.Mark newNodesMark = graph.getMark();
                InliningUtil.inline(invoke, calleeGraph, false, callee);
                // Canonicalize the inlined nodes.
                CanonicalizerPhase.create().applyIncremental(graph, context, newNodesMark);
                inlined = true;
                // Re-analyze all usages of the String.value arguments.
                for (var arg : stringValueArguments) {
                    // Inlining gives these arguments new usages from the callee body. Those new
                    // usages are queued here; usages that were already queued are skipped by the
                    // work list's bitmap.
                    workList.queue(arg.usages());
                }
            }
        } else if (node instanceof CopyOfNode copyOf) {
            /*
             * Replace the CopyOfNode with an inlined call so that the usages of its source array
             * can be processed.
             */
            final var sourceObj = copyOf.getSource();
            Invoke invoke = copyOf.replaceWithInvoke();
            // The replacement call is static, so its target is the exact method to inline.
            assert invoke.callTarget().invokeKind() == CallTargetNode.InvokeKind.Static;
            HostedMethod callee = (HostedMethod) invoke.callTarget().targetMethod();

            StructuredGraph calleeGraph = callee.compilationInfo.createGraph(node.getDebug(), graph.getOptions(), CompilationIdentifier.INVALID_COMPILATION_ID, true);
            InliningUtil.inline(invoke, calleeGraph, false, callee);
            inlined = true;
            // After inlining, the source array's usages include the copy logic from the callee
            // body, and they are classified next.
            workList.queue(sourceObj.usages());
        } else {
            // Any other usage must be of an allowed node type, or compilation stops with an error.
            verifyStringValueUsage(node);
        }
        return inlined;
    }

    /**
     * The check uses isAssignableFrom, so subclasses of the allowed types pass. Some allowed
     * types, such as FrameState, LoadIndexedNode, ArrayLengthNode, FullInfopointNode and
     * ArrayCompareToNode, have no rewrite in convertStringValueUsages and are left as they are.
     */
    private static void verifyStringValueUsage(Node node) {
        /* Only the allowed usages of String.value are accepted. */
        for (var clazz : STRING_VALUE_ALLOWED_USAGES) {
            if (clazz.isAssignableFrom(node.getClass())) {
                return;
            }
        }
        // Throws, so an unexpected usage ends this compilation instead of leaving a raw array
        // reference in the graph.
        GraalError.shouldNotReachHere("Unexpected node type: " + node);
    }

    /**
     * Phi nodes that do not only have String.value inputs are no longer treated as String.value
     * nodes; their String.value inputs are replaced with copies of the array.
     */
    private static void processStringValuePhiNodes(StructuredGraph graph, CoreProviders context, EconomicSet<ValueNode> stringValueNodes) {
        // Collects the removed phis so that copies are inserted only after the set has stopped
        // changing.
        List<PhiNode> phiNodesToConvert = new ArrayList<>();
        boolean modified;
        // Repeats until no node is removed, because removing one phi or pi can make a node that
        // uses it mixed. Example: phi A has inputs load L and phi B, and B has inputs L and a
        // parameter. B is dropped first. A then has an input outside the set and is dropped in the
        // same pass or the next.
        do {
            modified = false;
            for (Node node : stringValueNodes) {
                if (node instanceof PhiNode phiNode) {
                    if (!hasOnlyStringValueInputs(phiNode, stringValueNodes)) {
                        phiNodesToConvert.add(phiNode);
                        stringValueNodes.remove(phiNode);
                        modified = true;
                    }
                } else if (node instanceof PiNode piNode) {
                    // A pi stays only while the object it narrows is still a String.value node.
                    if (!stringValueNodes.contains(piNode.object())) {
                        stringValueNodes.remove(piNode);
                        modified = true;
                    }
                } else if (node instanceof LoadFieldNode) {
                    // irrelevant
                } else {
                    throw GraalError.shouldNotReachHere("Unexpected node " + node);
                }
            }
        } while (modified);

        // Each removed phi receives a fresh copy at every input that is still a String.value node.
        // Its other inputs keep their values.
        for (PhiNode phiNode : phiNodesToConvert) {
            convertStringValuePhiInputsToByteArray(graph, context, phiNode, stringValueNodes);
        }

        graph.getDebug().dump(3, graph, "after converting phi nodes");
    }

    /**
     * Returns true when every value input is in the set. A phi with no inputs would also return
     * true.
     */
    private static boolean hasOnlyStringValueInputs(PhiNode phi, EconomicSet<ValueNode> stringValueNodes) {
        int inputs = phi.valueCount();
        for (int i = 0; i < inputs; i++) {
            ValueNode input = phi.valueAt(i);
            if (!stringValueNodes.contains(input)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For input i, the copy is inserted before the i-th predecessor end of the merge, so it runs
     * only on that incoming edge. The inputs are snapshotted because the phi's inputs change as
     * copies replace them.
     */
    private static void convertStringValuePhiInputsToByteArray(StructuredGraph graph, CoreProviders context, PhiNode phiNode, EconomicSet<ValueNode> stringValueNodes) {
        AbstractMergeNode mergeNode = phiNode.merge();
        List<ValueNode> inputs = phiNode.values().snapshot();
        int valueCount = inputs.size();
        for (int i = 0; i < valueCount; i++) {
            ValueNode input = inputs.get(i);
            if (stringValueNodes.contains(input)) {
                // replaceFirst is true so that each copy replaces a single input. For phi(L, L),
                // the first pass gives phi(C0, L) and the second gives phi(C0, C1), each copy made
                // on its own edge.
                handleEscapingReference(graph, context, phiNode, mergeNode.phiPredecessorAt(i), input, true);
            }
        }
    }

    private static void convertStringValueUsages(StructuredGraph graph, CoreProviders context, EconomicSet<ValueNode> stringValueNodes) {
        // The set does not change during this loop, because the per-node conversion below never
        // adds or removes members.
        for (var stringValueNode : stringValueNodes) {
            convertStringValueUsages(graph, context, stringValueNodes, stringValueNode);
        }

        graph.getDebug().dump(3, graph, "after converting usages");
    }

    private static void convertStringValueUsages(StructuredGraph graph, CoreProviders context, EconomicSet<ValueNode> stringValueNodes, ValueNode stringValueNode) {
        // Byte offset at which element data starts in a plain byte[].
        final int arrayBaseOffset = context.getMetaAccess().getArrayBaseOffset(getStringElementKind());
        // Byte offset at which the inline bytes start inside the hybrid String object.
        final int stringArrayBaseOffset = HybridArrayOpSupport.getArrayBaseOffset(HostedStringSupport.singleton().getHostedStringClass());
        // Added to any offset computed for byte[] addressing so it points at the same element
        // inside the String. For example, if byte[] data began at 16 and String data at 24, delta
        // would be 8, and an access at 16 + i would become 24 + i.
        final long delta = stringArrayBaseOffset - arrayBaseOffset;
        // Snapshot, because each rewrite adds and removes usages of this node.
        for (Node node : stringValueNode.usages().snapshot()) {
            // A node can die while an earlier usage is being rewritten, for example through an
            // exception split or a killed branch.
            if (!node.isAlive()) {
                // Node might already be processed indirectly.
                continue;
            }
            // Phis and pis that survive in the set keep the array flowing. Their stamps are fixed
            // later, and the assert holds because mixed ones were rewired to copies in the
            // previous step.
            if (node instanceof PhiNode) {
                assert stringValueNodes.contains((PhiNode) node) : node;
            } else if (node instanceof PiNode) {
                assert stringValueNodes.contains((PiNode) node) : node;
            } else if (node instanceof CallTargetNode callTarget) {
                /*
                 * Escaping references must be avoided by inlining. Otherwise, we need to create a
                 * copy of the original object.
                 */
                assert !callTarget.invokeKind().isDirect() || !StringInliningOptions.PreventStringValueEscaping.getValue() : "must be inlined otherwise";
                // The copy is placed directly before the invoke, and every argument slot holding
                // this array is switched to it.
                handleEscapingReference(graph, context, callTarget, (FixedNode) callTarget.invoke(), stringValueNode, false);
            } else if (node instanceof IsNullNode) {
                /*
                 * String.value is never null, so the null check can be removed.
                 */
                removeNullCheck((IsNullNode) node, graph);
            } else if (node instanceof CommitAllocationNode commitAllocation) {
                // The objects being materialized refer to the array, so they get a copy that is
                // made just before the commit.
                handleEscapingReference(graph, context, commitAllocation, commitAllocation, stringValueNode, false);
            } else if (node instanceof VirtualObjectState) {
                // Irrelevant as long as the CommitAllocationNode is also processed.
            } else if (node instanceof StoreFieldNode storeField) {
                // Only stores into some other field are treated as escapes here.
                if (HostedStringSupport.singleton().isStringValueField(storeField.field())) {
                    // Stores to String.value are converted when handling the String allocations.
                } else {
                    /*
                     * The array is stored into another field, so it must be copied.
                     */
                    handleEscapingReference(graph, context, storeField, storeField, stringValueNode, false);
                }
            } else if (node instanceof ReturnNode) {
                /*
                 * The returned array escapes, so a copy of it is returned instead.
                 */
                ReturnNode returnNode = (ReturnNode) node;
                // The copy is made just before the return, so the caller receives a standalone
                // byte[].
                handleEscapingReference(graph, context, returnNode, returnNode, stringValueNode, false);
            } else if (node instanceof BasicArrayCopyNode) {
                // Skipped if the copy is already a hybrid copy, as happens when its other operand
                // was converted first.
                convertArraycopy((BasicArrayCopyNode) node, graph);
            } else if (node instanceof RawLoadNode rawLoad) {
                assert rawLoad.object() == stringValueNode : rawLoad;
                // The raw load's offset was computed for a byte[]. Adding delta makes it read the
                // same element inside the String.
                ValueNode newOffset = (ValueNode) graph.addOrUnique(AddNode.create(rawLoad.offset(), ConstantNode.forIntegerKind(JavaKind.Long, delta, graph), NodeView.DEFAULT));
                // A new load is built with the shifted offset, keeping the access kind, location
                // identity, forced flag and memory order of the old one.
                RawLoadNode newRawLoad = (RawLoadNode) graph.add(new RawLoadNode(stringValueNode, newOffset, rawLoad.accessKind(), rawLoad.getLocationIdentity(), rawLoad.isLocationForced(),
                                rawLoad.getMemoryOrder()));
                graph.replaceFixedWithFixed(rawLoad, newRawLoad);
            } else if (node instanceof ComputeObjectAddressNode) {
                var computeObjectAddressNode = (ComputeObjectAddressNode) node;
                assert computeObjectAddressNode.getObject() == stringValueNode : computeObjectAddressNode;
                ValueNode newOffset = (ValueNode) graph.addOrUnique(
                                AddNode.create(computeObjectAddressNode.getOffset(), ConstantNode.forIntegerKind(JavaKind.Long, delta, graph), NodeView.DEFAULT));
                // The address node is floating, so its offset input is updated in place instead of
                // replacing the node.
                computeObjectAddressNode.setOffset(newOffset);
            } else if (node instanceof ObjectEqualsNode) {
            } else if (node instanceof ArrayEqualsNode) {
                ArrayEqualsNode arrayEquals = (ArrayEqualsNode) node;
                GraalError.guarantee(arrayEquals.getKind() == getStringElementKind(), "ArrayEqualsNode on a String array must be of JavaKind.Byte");
                // If both operands are different String.value nodes, this rewrite adjusts only
                // this node's side. The other side is fixed later in the hybrid branch below,
                // where arrayBaseOffset + delta gives stringArrayBaseOffset.
                SubstrateHybridArrayRegionEqualsNode hybridArrayEquals = graph.add(new SubstrateHybridArrayRegionEqualsNode(
                                arrayEquals.getArray1(),
                                ConstantNode.forIntegerKind(JavaKind.Long, arrayEquals.getArray1() == stringValueNode ? stringArrayBaseOffset : arrayBaseOffset, graph),
                                arrayEquals.getArray2(),
                                ConstantNode.forIntegerKind(JavaKind.Long, arrayEquals.getArray2() == stringValueNode ? stringArrayBaseOffset : arrayBaseOffset, graph),
                                arrayEquals.getLength(),
                                null,
                                Stride.fromJavaKind(arrayEquals.getKind()),
                                Stride.fromJavaKind(arrayEquals.getKind()),
                                getArrayType(arrayEquals.getArray1() == stringValueNode, null),
                                getArrayType(arrayEquals.getArray2() == stringValueNode, null),
                                arrayEquals.getRuntimeCheckedCPUFeatures(),
                                arrayEquals.getLocationIdentity()));
                graph.replaceFixedWithFixed(arrayEquals, hybridArrayEquals);
            } else if (node instanceof SubstrateHybridArrayRegionEqualsNode) {
                SubstrateHybridArrayRegionEqualsNode arrayEquals = ((SubstrateHybridArrayRegionEqualsNode) node);
                assert arrayEquals.getArrayA() == stringValueNode || arrayEquals.getArrayB() == stringValueNode : arrayEquals;
                SubstrateHybridArrayRegionEqualsNode hybridArrayEquals = graph.add(new SubstrateHybridArrayRegionEqualsNode(
                                arrayEquals.getArrayA(),
                                getArrayOffsetParam(graph, arrayEquals.getArrayA(), stringValueNode, delta, arrayEquals.getOffsetA()),
                                arrayEquals.getArrayB(),
                                getArrayOffsetParam(graph, arrayEquals.getArrayB(), stringValueNode, delta, arrayEquals.getOffsetB()),
                                arrayEquals.getLength(),
                                arrayEquals.getDynamicStrides(),
                                arrayEquals.getStrideA(),
                                arrayEquals.getStrideB(),
                                getArrayType(arrayEquals.getArrayA() == stringValueNode, arrayEquals.arrayAType()),
                                getArrayType(arrayEquals.getArrayB() == stringValueNode, arrayEquals.arrayBType()),
                                arrayEquals.getRuntimeCheckedCPUFeatures(),
                                arrayEquals.getLocationIdentity()));
                graph.replaceFixedWithFixed(arrayEquals, hybridArrayEquals);
            } else if (node instanceof ArrayRegionEqualsNode) {
                ArrayRegionEqualsNode arrayEquals = (ArrayRegionEqualsNode) node;
                assert arrayEquals.getArrayA() == stringValueNode || arrayEquals.getArrayB() == stringValueNode : arrayEquals;
                SubstrateHybridArrayRegionEqualsNode hybridArrayEquals = graph.add(new SubstrateHybridArrayRegionEqualsNode(
                                arrayEquals.getArrayA(),
                                getArrayOffsetParam(graph, arrayEquals.getArrayA(), stringValueNode, delta, arrayEquals.getOffsetA()),
                                arrayEquals.getArrayB(),
                                getArrayOffsetParam(graph, arrayEquals.getArrayB(), stringValueNode, delta, arrayEquals.getOffsetB()),
                                arrayEquals.getLength(),
                                arrayEquals.getDynamicStrides(),
                                arrayEquals.getStrideA(),
                                arrayEquals.getStrideB(),
                                getArrayType(arrayEquals.getArrayA() == stringValueNode, null),
                                getArrayType(arrayEquals.getArrayB() == stringValueNode, null),
                                arrayEquals.getRuntimeCheckedCPUFeatures(),
                                arrayEquals.getLocationIdentity()));
                graph.replaceFixedWithFixed(arrayEquals, hybridArrayEquals);
            } else if (node instanceof SubstrateHybridArrayIndexOfNode) {
                SubstrateHybridArrayIndexOfNode indexOf = (SubstrateHybridArrayIndexOfNode) node;
                assert isStringClass(indexOf.arrayType()) : indexOf;
            } else if (node instanceof ArrayIndexOfNode) {
                ArrayIndexOfNode indexOf = (ArrayIndexOfNode) node;
                assert indexOf.getArrayPointer() == stringValueNode : indexOf;
                SubstrateHybridArrayIndexOfNode hybridIndexOf = graph.add(new SubstrateHybridArrayIndexOfNode(
                                indexOf.getStride(),
                                HostedStringSupport.singleton().getHostedStringClass(),
                                indexOf.getVariant(),
                                indexOf.getRuntimeCheckedCPUFeatures(),
                                indexOf.getLocationIdentity(),
                                indexOf.getArrayPointer(),
                                (ValueNode) graph.addOrUnique(AddNode.create(indexOf.getArrayOffset(), ConstantNode.forIntegerKind(JavaKind.Long, delta, graph), NodeView.DEFAULT)),
                                indexOf.getArrayLength(),
                                indexOf.getFromIndex(),
                                indexOf.getSearchValues().toArray(ValueNode.EMPTY_ARRAY)));
                graph.replaceFixedWithFixed(indexOf, hybridIndexOf);
            } else if (node instanceof SubstrateHybridIndexAddressNode) {
                var indexAddress = (SubstrateHybridIndexAddressNode) node;
                assert isStringClass(indexAddress.arrayType()) : indexAddress;
            } else if (node instanceof IndexAddressNode) {
                var indexAddress = (IndexAddressNode) node;
                assert indexAddress.getArray() == stringValueNode : indexAddress;
                // unique is used because the address is a floating node and may match one that
                // already exists.
                SubstrateHybridIndexAddressNode hybridIndexAddress = (SubstrateHybridIndexAddressNode) graph.unique(new SubstrateHybridIndexAddressNode(
                                indexAddress.getArray(),
                                indexAddress.getIndex(),
                                HostedStringSupport.singleton().getHostedStringClass(),
                                indexAddress.getElementKind()));
                indexAddress.replaceAndDelete(hybridIndexAddress);
            } else if (node instanceof SubstrateObjectCloneWithExceptionNode) {
                SubstrateObjectCloneWithExceptionNode clone = (SubstrateObjectCloneWithExceptionNode) node;
                ArrayLengthNode len = (ArrayLengthNode) graph.add(new ArrayLengthNode(clone.getObject()));
                NewArrayNode newArray = (NewArrayNode) graph.add(new NewArrayNode(getStringElementType(context), len, false, null));
                PublishWritesNode publishWritesNode = (PublishWritesNode) graph.add(new PublishWritesNode(newArray));

                ValueNode zero = (ValueNode) graph.unique(ConstantNode.forInt(0));
                SubstrateHybridArraycopyNode arrayCopy = (SubstrateHybridArraycopyNode) graph.add(new SubstrateHybridArraycopyNode(clone.getObject(), zero,
                                newArray, zero,
                                len, getStringElementKind()));
                // The copy takes over the clone's state after, so deoptimization after the copy
                // resumes where the clone would have.
                arrayCopy.setStateAfter(clone.stateAfter());
                // Frame states are pointed at the raw new array. All other usages get the
                // published array.
                clone.replaceAtMatchingUsages(newArray, n -> n instanceof VirtualState);
                clone.replaceAtUsages(publishWritesNode);
                // The copy takes the clone's place, including its exception edge. The allocation
                // and then the length are placed before it, so the length is computed before the
                // allocation that uses it.
                graph.replaceWithExceptionSplit(clone, arrayCopy);
                graph.addBeforeFixed(arrayCopy, newArray);
                graph.addBeforeFixed(newArray, len);
                // Publishing is placed after the copy's successor, so the array is published only
                // once it is filled.
                graph.addAfterFixed(arrayCopy.next(), publishWritesNode);
                // Converts the copy to its non-throwing form.
                arrayCopy.replaceWithNonThrowing();
            } else {
                verifyStringValueUsage(node);
            }
        }
    }

    /**
     * Only the operand that is the String.value node being processed is shifted by delta. The
     * other operand keeps its offset node unchanged.
     */
    private static ValueNode getArrayOffsetParam(StructuredGraph graph, ValueNode array, ValueNode stringValueNode, long delta, ValueNode offset) {
        return array == stringValueNode ? (ValueNode) graph.addOrUnique(AddNode.create(offset, ConstantNode.forIntegerKind(JavaKind.Long, delta, graph), NodeView.DEFAULT)) : offset;
    }

    /**
     * Returns the String class for the operand that is now a String. Otherwise it returns the type
     * given by the caller, which may be null.
     */
    private static ResolvedJavaType getArrayType(boolean isString, ResolvedJavaType currentArrayType) {
        if (isString) {
            return HostedStringSupport.singleton().getHostedStringClass();
        }
        return currentArrayType;
    }

    private static boolean isStringClass(ResolvedJavaType resolvedJavaType) {
        return HostedStringSupport.singleton().isStringClass(resolvedJavaType);
    }

    /**
     * Copies the array into a fresh byte[] right before insertCopyBefore and rewires leakingNode
     * to the copy. The control flow becomes predecessor, then NewArray, arraycopy, Begin,
     * PublishWrites, then insertCopyBefore.
     */
    private static void handleEscapingReference(StructuredGraph graph, CoreProviders context, ValueNode leakingNode, FixedNode insertCopyBefore, ValueNode leakedNode, boolean replaceFirst) {
        // The predecessor must be a node with a single next, which the cast below requires.
        assert !(insertCopyBefore instanceof BeginNode);
        FixedWithNextNode insertCopyAfter = (FixedWithNextNode) insertCopyBefore.predecessor();
        // The length may fold to a constant through constant reflection, or reuse an equal node
        // already in the graph.
        ValueNode arrayLengthNode = (ValueNode) graph.addOrUnique(ArrayLengthNode.create(leakedNode, context.getConstantReflection()));
        NewArrayNode newArrayNode = graph.add(new NewArrayNode(getStringElementType(context), arrayLengthNode, false));
        ConstantNode zeroNode = (ConstantNode) graph.unique(ConstantNode.forInt(0));
        SubstrateHybridArraycopyNode arrayCopyNode = graph.add(new SubstrateHybridArraycopyNode(leakedNode, zeroNode, newArrayNode, zeroNode, arrayLengthNode, getStringElementKind()));
        PublishWritesNode publishWritesNode = graph.add(new PublishWritesNode(newArrayNode));
        // The copy is turned into its non-throwing form, and it carries no frame states.
        arrayCopyNode.replaceWithNonThrowing();
        arrayCopyNode.setStateDuring(null);
        arrayCopyNode.setStateAfter(null);
        insertCopyAfter.setNext(newArrayNode);
        newArrayNode.setNext(arrayCopyNode);
        // As in convertStoreToHybridArraycopy, the copy is followed by its own BeginNode.
        AbstractBeginNode nextBegin = graph.add(new BeginNode());
        arrayCopyNode.setNext(nextBegin);
        nextBegin.setNext(publishWritesNode);
        publishWritesNode.setNext(insertCopyBefore);
        // If the length node is fixed and not yet linked, it is placed before the allocation that
        // uses it.
        maybeAddBeforeFixed(newArrayNode, arrayLengthNode, graph);
        // Phis need one input replaced per edge. Other nodes, such as a call that passes the same
        // array twice, switch all occurrences to the single copy.
        if (replaceFirst) {
            leakingNode.replaceFirstInput(leakedNode, publishWritesNode);
        } else {
            leakingNode.replaceAllInputs(leakedNode, publishWritesNode);
        }
    }

    /**
     * Every usage must be an IfNode. Its true (null) branch is killed, and the If is replaced by
     * its false successor. Any other usage throws.
     */
    private static void removeNullCheck(IsNullNode node, StructuredGraph graph) {
        for (Node usage : node.usages().snapshot()) {
            if (usage instanceof IfNode) {
                IfNode ifNode = (IfNode) usage;
                GraphUtil.killCFG(ifNode.trueSuccessor());
                graph.removeSplit(ifNode, ifNode.falseSuccessor());
            } else {
                throw GraalError.shouldNotReachHere(node + " is used by " + usage);
            }
        }
    }

    /**
     * Replaces a byte[] array copy with a hybrid one that takes the same source, destination,
     * positions, length and kind. It returns null when the node is already hybrid.
     */
    private static SubstrateHybridArraycopyNode convertArraycopy(BasicArrayCopyNode copyNode, StructuredGraph graph) {
        /*
         * Array copies involving String.value are replaced with SubstrateHybridArraycopyNodes.
         */
        if (copyNode instanceof SubstrateHybridArraycopyNode) {
            return null;
        }
        SubstrateHybridArraycopyNode newCopyNode = graph.add(new SubstrateHybridArraycopyNode(copyNode.getSource(), copyNode.getSourcePosition(),
                        copyNode.getDestination(), copyNode.getDestinationPosition(), copyNode.getLength(), copyNode.getElementKind()));
        // Frame states are carried over, and the exception edge is kept by
        // replaceWithExceptionSplit.
        newCopyNode.setStateDuring(copyNode.stateDuring());
        newCopyNode.setStateAfter(copyNode.stateAfter());
        graph.replaceWithExceptionSplit(copyNode, newCopyNode);
        return newCopyNode;
    }

    /**
     * Each remaining load of String.value is replaced by its receiver, the String, which now holds
     * the bytes inline.
     */
    private static void removeStringValueFieldLoads(StructuredGraph graph) {
        for (LoadFieldNode loadField : graph.getNodes().filter(LoadFieldNode.class)) {
            if (HostedStringSupport.singleton().isStringValueField(loadField.field())) {
                /*
                 * The String object itself now holds the array data.
                 */
                assert StampTool.isPointerNonNull(loadField.object()) : "there must be an existing null check";
                loadField.replaceAtUsages(loadField.object());
                graph.removeFixed(loadField);
            }
        }
        graph.getDebug().dump(3, graph, "after removing LoadField nodes");
    }

    /**
     * Calls updateStamps on the String.value nodes and then dumps the graph for debugging.
     */
    private static void fixStamps(StructuredGraph graph, EconomicSet<? extends ValueNode> stringValueNodes) {
        /* Update stamps and remove Pis. */
        updateStamps(graph, stringValueNodes);
        graph.getDebug().dump(3, graph, "after fixing stamps");
    }

    /**
     * Nodes deleted by earlier steps are skipped.
     */
    private static void updateStamps(StructuredGraph graph, EconomicSet<? extends ValueNode> stringValueNodes) {
        Stamp nonNullStringStamp = HostedStringSupport.singleton().getNonNullStringStamp();
        for (Node node : stringValueNodes) {
            if (!node.isAlive()) {
                continue;
            }
            if (node instanceof PhiNode) {
                var phiNode = (PhiNode) node;
                // All inputs of a surviving phi were String.value nodes and are never null, so the
                // non-null String stamp fits.
                assert StampTool.isPointerNonNull(phiNode);
                phiNode.setStamp(nonNullStringStamp);
            } else if (node instanceof PiNode) {
                /*
                 * Replace the PiNode with a new one that has the String stamp.
                 */
                var piNode = (PiNode) node;
                // A new pi with the same object and guard but the String stamp takes over all
                // usages, and the old pi is deleted.
                piNode.replaceAtUsages(graph.addWithoutUnique(new PiNode(piNode.object(), nonNullStringStamp, (ValueNode) piNode.getGuard())));
                piNode.safeDelete();
            } else if (node instanceof LoadFieldNode) {
                // irrelevant for the stamp as the loads have already been removed
            } else {
                throw GraalError.shouldNotReachHere("Unexpected node type: " + node);
            }
        }
    }

    private static void handleStringAllocations(StructuredGraph graph, CoreProviders context) {
        // Used below for frame-state references to the String allocations being replaced.
        ValueNode nullObj = ConstantNode.forConstant(JavaConstant.NULL_POINTER, context.getMetaAccess(), graph);
        ResolvedJavaType elementType = getStringElementType(context);
        List<AllocationInfo> complexAllocations = new ArrayList<>();
        // Each String allocation maps to the stores of String.value made on it. A list has more
        // than one entry when different branches store different arrays.
        EconomicMap<NewInstanceNode, List<StoreFieldNode>> allocations = getStringValueStores(graph);
        var cursor = allocations.getEntries();
        while (cursor.advance()) {
            NewInstanceNode oldAllocation = cursor.getKey();
            List<StoreFieldNode> stringValueStores = cursor.getValue();

            // Frame states that referred to the old allocation are given the null constant. The
            // remaining non-state usages are rewired below.
            oldAllocation.replaceAtUsages(nullObj, n -> n instanceof FrameState, false);

            /* Create a byte[]-allocating NewHybridInstanceNode for every branch. */
            int nBranches = stringValueStores.size();
            SubstrateNewHybridInstanceNode[] branchAllocs = new SubstrateNewHybridInstanceNode[nBranches];
            for (int i = 0; i < nBranches; i++) {
                StoreFieldNode stringValueStore = stringValueStores.get(i);
                // The length may fold to a constant; if it is a fixed node, maybeAddBeforeFixed
                // links it before the allocation.
                ValueNode arrayLength = (ValueNode) graph.addOrUnique(ArrayLengthNode.create(stringValueStore.value(), context.getConstantReflection()));
                SubstrateNewHybridInstanceNode newAllocation = graph.add(new SubstrateNewHybridInstanceNode(oldAllocation.instanceClass(), elementType, arrayLength));
                branchAllocs[i] = newAllocation;

                /*
                 * The StoreFieldNode is replaced with a SubstrateHybridArraycopyNode.
                 */
                graph.addBeforeFixed(stringValueStore, newAllocation);
                maybeAddBeforeFixed(newAllocation, arrayLength, graph);
                // The store becomes a copy whose destination is still the old allocation. That
                // input is rewired to the new allocation when the old allocation's usages are
                // replaced.
                convertStoreToHybridArraycopy(graph, stringValueStore, arrayLength);
            }

            // With a single store, every usage of the old allocation can simply take the new one.
            if (nBranches == 1) {
                // The simple case when we only have one allocation.
                oldAllocation.replaceAtUsages(branchAllocs[0]);
                graph.removeFixed(oldAllocation);
            } else {
                // With several stores, the control flow decides which allocation reaches each
                // usage, so these are handled after scheduling.
                complexAllocations.add(new AllocationInfo(oldAllocation, branchAllocs));
            }
        }

        if (!complexAllocations.isEmpty()) {
            // One schedule is computed for all such allocations and used to map nodes to blocks.
            SchedulePhase.runWithoutContextOptimizations(graph);
            StructuredGraph.ScheduleResult schedule = graph.getLastSchedule();

            for (AllocationInfo allocInfo : complexAllocations) {
                // Each path from a branch allocation to its next end is queued, carrying that
                // allocation as the value flowing along it.
                ArrayDeque<CFGBranch> branches = new ArrayDeque<>(allocInfo.getNumberOfBranches());

                for (int i = 0; i < allocInfo.getNumberOfBranches(); i++) {
                    queueBranches(allocInfo.branchAllocs[i], allocInfo.branchAllocs[i], branches);
                }

                replaceUsagesWithPhiNodes(graph, branches, allocInfo.oldAllocation, allocInfo.branchAllocs, schedule);
                // The old allocation is deleted only after all its usages have been rewired.
                graph.removeFixed(allocInfo.oldAllocation);
            }
        }

        // Just replace String allocations in the graph that were not replaced in dataflow.
        for (NewInstanceNode alloc : getStringAllocations(graph)) {
            if (alloc.hasNoUsages()) {
                graph.removeFixed(alloc);
            } else {
                ValueNode zero = (ValueNode) graph.unique(ConstantNode.forInt(0));
                SubstrateNewHybridInstanceNode newAllocation = graph.add(new SubstrateNewHybridInstanceNode(alloc.instanceClass(), elementType, zero));
                graph.replaceFixedWithFixed(alloc, newAllocation);
            }
        }

        // Every store to String.value should have been turned into a copy above. Any store still
        // left throws.
        for (StoreFieldNode storeField : graph.getNodes().filter(StoreFieldNode.class)) {
            if (HostedStringSupport.singleton().isStringValueField(storeField.field())) {
                GraalError.shouldNotReachHere("Unexpected write to String.value: " + storeField + " in " + graph.method());
            }
        }
    }

    private static NodeIterable<NewInstanceNode> getStringAllocations(StructuredGraph graph) {
        // Lists every NewInstanceNode in the graph whose class is the String class.
        return graph.getNodes().filter(NewInstanceNode.class).filter(StringInliningPhase::isStringAllocation);
    }

    private static boolean isStringAllocation(Node n) {
        // True only for a NewInstanceNode of the String class.
        if (n instanceof NewInstanceNode) {
            NewInstanceNode newInstance = (NewInstanceNode) n;
            return isStringClass(newInstance.instanceClass());
        }
        return false;
    }

    /**
     * Replaces the usages of the old String.value storing allocation with the new allocations of
     * the branches or with phi nodes at the merges where these branches meet.
     */
    private static void replaceUsagesWithPhiNodes(StructuredGraph graph, ArrayDeque<CFGBranch> branches, NewInstanceNode oldAllocation, SubstrateNewHybridInstanceNode[] branchAllocs,
                    StructuredGraph.ScheduleResult schedule) {
        // Frame-state usages were already redirected to null, so an allocation used only by states
        // needs no phis.
        if (!oldAllocation.hasUsages()) {
            // Nothing to do if we have dead String allocations.
            return;
        }

        // Merges whose outgoing paths were already queued, so each merge forwards its phi once.
        EconomicSet<AbstractMergeNode> queued = EconomicSet.create();
        // At most one new phi per merge, holding the allocation that arrives on each edge.
        EconomicMap<AbstractMergeNode, PhiNode> phis = EconomicMap.create();

        /*
         * Process the queued branches in order. As soon as a phi has all of its values, the
         * branches starting at its merge are queued as well.
         */
        while (oldAllocation.hasUsages() && !branches.isEmpty()) {
            CFGBranch branch = branches.remove();
            AbstractEndNode end = branch.end;
            AbstractMergeNode merge = end.merge();
            // Phis already at this merge that received the old allocation on this edge get the
            // branch value instead, which also removes usages of the old allocation.
            patchExistingPhis(merge, oldAllocation, branch);
            PhiNode phi = getOrCreatePhi(graph, phis, merge);
            phi.setValueAt(end, branch.value);

            // Paths leaving the merge are queued once, and only after every forward edge has
            // supplied a value.
            if (hasAllValues(phi, oldAllocation) && !queued.contains(merge)) {
                queued.add(merge);
                queueBranches(merge, phi, branches);
            }
        }

        // Map all String.value-storing allocations to their blocks for faster lookup.
        EconomicMap<HIRBlock, SubstrateNewHybridInstanceNode> allocationBlocks = EconomicMap.create(branchAllocs.length);
        for (var alloc : branchAllocs) {
            var block = schedule.blockFor(alloc);
            assert !allocationBlocks.containsKey(block);
            allocationBlocks.put(block, alloc);
        }

        /*
         * Replace all usages of the old String.value storing allocation with the newly created
         * phis/NewHybridInstanceNodes.
         */
        for (Node usage : oldAllocation.usages().snapshot()) {
            // Get the block of this use.
            HIRBlock block;
            // A value proxy is placed by its proxy point, so the search starts from the block of
            // that point.
            if (usage instanceof ValueProxyNode) {
                block = schedule.blockFor(((ValueProxyNode) usage).proxyPoint());
            } else {
                block = schedule.blockFor(usage);
            }

            /*
             * Walk up the predecessors until reaching the block of a new allocation or a merge
             * with a phi.
             */
            while (true) {
                SubstrateNewHybridInstanceNode newAllocation = allocationBlocks.get(block);
                if (newAllocation != null) {
                    usage.replaceAllInputs(oldAllocation, newAllocation);
                    break;
                }

                AbstractBeginNode begin = block.getBeginNode();
                // A merge reached this way must have received a phi from the path queue above.
                if (begin instanceof AbstractMergeNode) {
                    PhiNode phi = phis.get((AbstractMergeNode) begin);
                    assert phi != null;
                    usage.replaceAllInputs(oldAllocation, phi);
                    break;
                }
                // Blocks that are not merges have exactly one predecessor, so the walk upward
                // cannot fork.
                assert block.getPredecessorCount() == 1;
                block = block.getFirstPredecessor();
            }
        }

        // Just a little cleanup for unnecessary phis.
        var cursor = phis.getEntries();
        // Phis that were created but never used by any rewired usage are deleted.
        while (cursor.advance()) {
            PhiNode phi = cursor.getValue();
            if (phi.hasNoUsages() && phi.isAlive()) {
                phi.safeDelete();
            }
        }
    }

    /**
     * Existing phis at the merge that still reference the old allocation for this branch get the
     * branch value instead.
     */
    private static void patchExistingPhis(AbstractMergeNode merge, NewInstanceNode oldAllocation, CFGBranch branch) {
        // Only the input slot for this branch's end is checked and changed.
        for (PhiNode phi : merge.phis()) {
            if (phi.valueAt(branch.end) == oldAllocation) {
                phi.setValueAt(branch.end, branch.value);
            }
        }
    }

    /**
     * The new phi has one empty slot per predecessor of the merge, filled in later by setValueAt.
     * It is added without value numbering, so each merge gets its own distinct node.
     */
    private static PhiNode getOrCreatePhi(StructuredGraph graph, EconomicMap<AbstractMergeNode, PhiNode> phis, AbstractMergeNode merge) {
        PhiNode phi = phis.get(merge);
        if (phi == null) {
            Stamp stringStamp = HostedStringSupport.singleton().getNonNullStringStamp();
            phi = graph.addWithoutUnique(new ValuePhiNode(stringStamp, merge, new ValueNode[merge.phiPredecessorCount()]));
            phis.put(merge, phi);
        }
        return phi;
    }

    /** Check if we have pushed down all String.value storing allocations. */
    private static boolean hasAllValues(PhiNode phi, NewInstanceNode oldAllocation) {
        // Only forward ends are checked. For a merge with three forward ends of which two are set,
        // the result is false until the third arrives.
        for (int i = 0; i < phi.merge().forwardEndCount(); i++) {
            var value = phi.valueAt(i);
            if (value == null || value == oldAllocation) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the stored array from index 0 into the store's receiver for the array's full length.
     * The copy has no state during and takes the store's state after.
     */
    private static SubstrateHybridArraycopyNode convertStoreToHybridArraycopy(StructuredGraph graph, StoreFieldNode stringValueStore, ValueNode arrayLength) {
        ConstantNode zeroNode = (ConstantNode) graph.unique(ConstantNode.forInt(0));
        SubstrateHybridArraycopyNode copy = graph.add(new SubstrateHybridArraycopyNode(stringValueStore.value(), zeroNode, stringValueStore.object(), zeroNode,
                        arrayLength, getStringElementKind()));
        copy.replaceWithNonThrowing();
        copy.setStateDuring(null);
        copy.setStateAfter(stringValueStore.stateAfter());

        // The store's successor is detached and re-linked after a new BeginNode that follows the
        // copy.
        FixedNode next = stringValueStore.next();
        stringValueStore.setNext(null);
        AbstractBeginNode nextBegin = graph.add(new BeginNode());
        copy.setNext(nextBegin);
        nextBegin.setNext(next);
        // The copy takes the store's place in the control flow and among its usages.
        stringValueStore.replaceAndDelete(copy);
        // Skipped when the length node is floating or was already linked before the allocation.
        maybeAddBeforeFixed(copy, arrayLength, graph);
        return copy;
    }

    /*
     * This simply enqueues all branches leading to merge nodes for processing.
     */
    private static void queueBranches(FixedNode startNode, ValueNode newInput, ArrayDeque<CFGBranch> branches) {
        // Holds the split successors that still have to be walked.
        ArrayDeque<FixedNode> startNodes = new ArrayDeque<>(1);
        startNodes.add(startNode);
        while (!startNodes.isEmpty()) {
            FixedNode current = startNodes.remove();
            while (true) {
                if (current instanceof AbstractEndNode) {
                    branches.add(new CFGBranch(newInput, (AbstractEndNode) current));
                    break;
                } else if (current instanceof ControlSinkNode) {
                    /* This path ends here. */
                    break;
                } else if (current instanceof FixedWithNextNode) {
                    current = ((FixedWithNextNode) current).next();
                } else if (current instanceof ControlSplitNode) {
                    for (Node successor : ((ControlSplitNode) current).successors()) {
                        startNodes.add((FixedNode) successor);
                    }
                    break;
                } else {
                    throw GraalError.shouldNotReachHere("Unexpected node: " + current);
                }
            }
        }
    }

    /**
     * Groups stores to String.value by the String allocation they write. A store whose receiver is
     * not such an allocation throws, which relies on constructors having been inlined.
     */
    private static EconomicMap<NewInstanceNode, List<StoreFieldNode>> getStringValueStores(StructuredGraph graph) {
        EconomicMap<NewInstanceNode, List<StoreFieldNode>> result = EconomicMap.create();
        for (StoreFieldNode store : graph.getNodes().filter(StoreFieldNode.class)) {
            if (HostedStringSupport.singleton().isStringValueField(store.field())) {
                ValueNode obj = store.object();
                if (isStringAllocation(obj)) {
                    var stringAlloc = (NewInstanceNode) obj;
                    var stores = result.get(stringAlloc);
                    if (stores == null) {
                        // Most allocations get a single store, so the list starts with capacity
                        // one.
                        stores = new ArrayList<>(1);
                        result.put(stringAlloc, stores);
                    }
                    stores.add(store);
                } else {
                    throw GraalError.shouldNotReachHere("Unexpected type: " + obj.getClass());
                }
            }
        }
        return result;
    }

    /**
     * Links a fixed node before `fixed` only when it has no successor yet, meaning it was created
     * but not placed. Floating or already placed nodes are left alone.
     */
    private static void maybeAddBeforeFixed(FixedNode fixed, ValueNode newNode, StructuredGraph graph) {
        if (newNode instanceof FixedWithNextNode) {
            // can be null when not attached to the graph
            var fixedNew = (FixedWithNextNode) newNode;
            if (fixedNew.next() == null) {
                graph.addBeforeFixed(fixed, fixedNew);
            }
        }
    }

    private static JavaKind getStringElementKind() {
        // The inline String data is treated as byte elements throughout this phase.
        return JavaKind.Byte;
    }

    private static ResolvedJavaType getStringElementType(CoreProviders context) {
        // Type used for byte[] copies and as the element type of hybrid String allocations.
        return context.getMetaAccess().lookupJavaType(byte.class);
    }

    /**
     * After the phase, no String NewInstanceNode and no field load or store on String.value may
     * remain.
     */
    private static boolean checkPostConditions(StructuredGraph graph) {
        assert assertEmpty(getStringAllocations(graph));
        assert assertEmpty(graph.getNodes().filter(AccessFieldNode.class).filter(n -> HostedStringSupport.singleton().isStringValueField(n.field())),
                        "Expected all AccessFieldNodes on String.value to have been removed");
        return true;
    }

    private static boolean assertEmpty(NodeIterable<?> it) {
        // The message lists the nodes that are still present.
        assert it.isEmpty() : it.snapshot();
        return true;
    }

    private static boolean assertEmpty(NodeIterable<?> it, String msg) {
        assert it.isEmpty() : msg + ": " + it.snapshot();
        return true;
    }

    /**
     * Worklist that queues each node at most once over its whole lifetime. Once processed, a node
     * is never queued again.
     */
    private static class StringInliningWorkList {
        /**
         * Marks every node ever queued, even after it has been removed.
         */
        private final NodeBitMap queued;
        /**
         * Nodes waiting to be processed, in first-in, first-out order.
         */
        private final ArrayDeque<Node> unprocessedNodes;

        StringInliningWorkList(StructuredGraph graph) {
            this.queued = graph.createNodeBitMap();
            this.unprocessedNodes = new ArrayDeque<>();
        }

        public void queue(ValueNode node) {
            // The bitmap is grown first, so nodes added by inlining after it was created can be
            // marked.
            queued.grow();
            if (node.isAlive() && !queued.contains(node)) {
                queued.mark(node);
                unprocessedNodes.add(node);
            }
        }

        /**
         * Same as the single-node overload, applied to each node in turn.
         */
        public void queue(NodeIterable<Node> nodes) {
            queued.grow();
            for (var node : nodes) {
                if (node.isAlive() && !queued.contains(node)) {
                    queued.mark(node);
                    unprocessedNodes.add(node);
                }
            }
        }

        public Node remove() {
            return unprocessedNodes.remove();
        }

        public boolean isEmpty() {
            return unprocessedNodes.isEmpty();
        }
    }

    /**
     * One path to be handled: the value that reaches this end, either a branch allocation or a phi
     * from an earlier merge.
     */
    private static class CFGBranch {

        final ValueNode value;
        final AbstractEndNode end;

        CFGBranch(ValueNode value, AbstractEndNode end) {
            this.value = value;
            this.end = end;
        }
    }

    /**
     * A String allocation whose String.value stores lie on several branches, paired with the
     * hybrid allocation created for each store.
     */
    private static class AllocationInfo {
        final NewInstanceNode oldAllocation;
        final SubstrateNewHybridInstanceNode[] branchAllocs;

        AllocationInfo(NewInstanceNode oldAllocation, SubstrateNewHybridInstanceNode[] branchAllocs) {
            this.oldAllocation = oldAllocation;
            this.branchAllocs = branchAllocs;
        }

        public int getNumberOfBranches() {
            return branchAllocs.length;
        }
    }

    /**
     * Node types that are allowed to use String.value arrays.
     */
    private static final List<Class<?>> STRING_VALUE_ALLOWED_USAGES = Arrays.asList(
                    FrameState.class,
                    LoadFieldNode.class,
                    LoadIndexedNode.class,
                    ArrayLengthNode.class,
                    FullInfopointNode.class,
                    PhiNode.class,
                    PiNode.class,
                    CallTargetNode.class,
                    IsNullNode.class,
                    CommitAllocationNode.class,
                    VirtualObjectState.class,
                    StoreFieldNode.class,
                    ReturnNode.class,
                    BasicArrayCopyNode.class,
                    RawLoadNode.class,
                    ComputeObjectAddressNode.class,
                    ObjectEqualsNode.class,
                    ArrayEqualsNode.class,
                    ArrayRegionEqualsNode.class,
                    ArrayCompareToNode.class,
                    ArrayIndexOfNode.class,
                    IndexAddressNode.class,
                    SubstrateObjectCloneWithExceptionNode.class);
}
