/*
 * Rewrites a method graph so that the byte array stored in a String's value field lives inside the
 * String object, and String allocations become hybrid instances whose array part holds those
 * bytes. run calls the steps in a fixed order. First it collects every load of the value field and
 * the phis and pis those loads flow into, inlining String constructors and callees until no new
 * loads appear. Then it drops phis and pis that also receive foreign arrays, rewrites each usage
 * to address the String with shifted offsets or to read a fresh byte copy, and removes the loads.
 * Last it retypes the remaining phis and pis and turns allocations and value stores into hybrid
 * allocations plus array copies. The set of tracked values is shared between the steps and shrinks
 * as they run, so each step relies on the ones before it.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.vector.replacements.CopyOfNode;
import com.oracle.svm.core.graal.jdk.SubstrateObjectCloneWithExceptionNode;
import com.oracle.svm.core.graal.nodes.SubstrateNewHybridInstanceNode;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.core.graal.ArrayStrideEqualsNode;
import com.oracle.svm.enterprise.core.graal.HybridOffsets;
import com.oracle.svm.enterprise.core.graal.StringIndexAddressNode;
import com.oracle.svm.enterprise.core.graal.StringIndexOfNode;
import com.oracle.svm.enterprise.core.hybrid.HybridArrayCopyNode;
import com.oracle.svm.enterprise.core.hybrid.HybridSingleton;
import com.oracle.svm.enterprise.hosted.hybrid.StringInliningSupport;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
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
import jdk.graal.compiler.nodes.cfg.ControlFlowGraph;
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
import org.graalvm.collections.MapCursor;

/**
 * Inlines the {@code String.value} byte array into the {@link String} object itself, turning
 * String allocations into hybrid instances.
 */
public final class StringInliningPhase extends BasePhase<CoreProviders> {

    /**
     * Hosted options for this phase. PreventStringValueEscaping defaults to true; when set,
     * processWorklistNode inlines every direct call that receives a tracked value, so the callee's
     * code is rewritten in place instead of getting a copied byte array.
     */
    public static class Options {
        public static final HostedOptionKey<Boolean> PreventStringValueEscaping = new HostedOptionKey<>(true);
    }

    /** Nodes that may be reachable from nodes we consider for inlining (but are safe to ignore). */
    private static final List<Class<?>> allowedNodeTypes = List.of(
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

    /**
     * Returns false, so this phase opts out of the base phase's contract check.
     */
    public boolean checkContract() {
        return false;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Runs only when assertions are enabled, because verifyVirtualTypes always returns true
        // and the check lives in its nested asserts.
        assert verifyVirtualTypes(graph);
        // Must come first: every later step works on this set or on the graph as inlining during
        // collection left it.
        EconomicSet<ValueNode> stringValues = collectStringValues(graph, context);
        // Shrinks stringValues to phis and pis whose inputs are all tracked, and gives the dropped
        // phis a byte array copy on each tracked input.
        convertPhiNodes(graph, context, stringValues);
        // Runs before removeStringLoads, because the rewrites match usages against the tracked
        // nodes while the loads still exist.
        convertUsages(graph, context, stringValues);
        // Each load is replaced by its String receiver, so the offsets shifted by convertUsages
        // now apply to the String object.
        removeStringLoads(graph);
        // Only the phis and pis still in the set get the String stamp, which is why
        // convertPhiNodes has to prune the set first.
        fixStamps(graph, stringValues);
        replaceAllocations(graph, context);
        // Checks that no plain String allocation and no access to String.value is left in the
        // graph.
        assert verifyInlinedStrings(graph);
    }

    /**
     * Asserts that string inlining is enabled and that no escape-analysed virtual object committed
     * in this graph has the String type. It returns true so that it can be called from an assert.
     */
    private static boolean verifyVirtualTypes(StructuredGraph graph) {
        assert HybridSingleton.useStringInlining();
        for (CommitAllocationNode commit : graph.getNodes().filter(CommitAllocationNode.class)) {
            for (VirtualObjectNode newObject : commit.getVirtualObjects()) {
                assert !isStringValueType(newObject.type());
            }
        }
        return true;
    }

    /**
     * Performs a data-flow analysis starting at the loads of {@code String.value}. Collects and
     * returns all {@link LoadFieldNode LoadFields} of String objects' {@code value} field and all
     * {@link PhiNode} and {@link PiNode} nodes that any of these {@link LoadFieldNode LoadFields}
     * flows into.
     */
    private static EconomicSet<ValueNode> collectStringValues(StructuredGraph graph, CoreProviders providers) {
        // The worklist marks each node it enqueues, so a node is processed at most once during the
        // whole collection.
        NodeWorklist worklist = new NodeWorklist(graph);
        EconomicSet<ValueNode> stringValues = EconomicSet.create();
        enqueueLoads(graph.getNodes().filter(LoadFieldNode.class), worklist);
        // Each round inlines String constructors and then drains the worklist. Any inlining in the
        // round can create new value loads, so another round follows. A round with no inlining
        // ends the loop, because the drain has already emptied the worklist.
        boolean done = false;
        while (!done) {
            // The mark is taken before the constructor inlining, so graph.getNewNodes(mark) finds
            // the loads created by constructor inlining and by callee inlining in the same round.
            Graph.Mark mark = graph.getMark();
            boolean inlined = inlineHybridCalls(graph);
            while (!worklist.isEmpty()) {
                Node workNode = worklist.dequeue();
                // Inlining and the incremental canonicalizer can delete nodes after they were
                // enqueued, so dead entries are skipped.
                if (!workNode.isAlive()) {
                    continue;
                }
                inlined |= processWorklistNode(workNode, worklist, stringValues, graph, providers);
            }
            /*
             * The potential inlining of methods may introduce new String.value LoadFieldNodes in
             * the current graph that then need to be processed.
             */
            if (inlined) {
                // Only loads created since the mark are enqueued. Older loads are already marked
                // in the worklist's bitmap and would be ignored anyway.
                enqueueLoads(graph.getNewNodes(mark).filter(LoadFieldNode.class), worklist);
            } else {
                done = worklist.isEmpty();
            }
        }
        graph.getDebug().dump(3, graph, "after inlining");
        return stringValues;
    }

    /**
     * Keeps only loads whose field StringInliningSupport identifies as String.value; loads of
     * other fields never enter the worklist.
     */
    private static void enqueueLoads(NodeIterable<LoadFieldNode> loads, NodeWorklist worklist) {
        for (LoadFieldNode load : loads) {
            if (StringInliningSupport.getInstance().isStringValueField(load.field())) {
                worklist.enqueue(load);
            }
        }
    }

    /** Inlines all invocations of String constructors. */
    private static boolean inlineHybridCalls(StructuredGraph graph) {
        // Set when at least one call is inlined, which tells collectStringValues that new value
        // loads may exist.
        boolean changed = false;
        for (Invoke invoke : graph.getInvokes()) {
            // The cast assumes the graph belongs to a hosted method, so invoke targets are
            // HostedMethod instances.
            HostedMethod target = (HostedMethod) invoke.getTargetMethod();
            if (!StringInliningSupport.getInstance().isStringConstructor(target)) {
                continue;
            }
            CallTargetNode callTarget = invoke.callTarget();
            // Only direct calls are expected to String constructors, so the asserted call target
            // is known exactly and can be inlined from its own graph.
            assert callTarget.invokeKind().isDirect();
            // Builds a separate graph of the constructor, which InliningUtil.inline then splices
            // in place of the invoke, removing the call.
            StructuredGraph inlineGraph = target.compilationInfo.createGraph(graph.getDebug(), graph.getOptions(), CompilationIdentifier.INVALID_COMPILATION_ID, true);
            InliningUtil.inline(invoke, inlineGraph, false, target);
            changed = true;
        }
        return changed;
    }

    /**
     * Considers the current node for String processing. Handled nodes ({@link LoadFieldNode
     * LoadFields} of Strings' value arrays, Phi and Pi nodes that they flow into) are added into
     * {@code stringNodes} and their usages enqueued. Direct invocations receiving such values are
     * inlined if {@code PreventStringValueEscaping} is set, and the usages of their arguments are
     * enqueued again. Any other node type must be one of {@link #allowedNodeTypes}, otherwise a
     * {@link GraalError} is thrown.
     *
     * @return {@code true} if substituting an invocation introduced nodes that need processing.
     */
    private static boolean processWorklistNode(Node workNode, NodeWorklist worklist, EconomicSet<ValueNode> stringNodes, StructuredGraph graph, CoreProviders providers) {
        assert workNode.isAlive();
        boolean substitued = false;
        // A value load is tracked and its usages are enqueued, so the analysis follows the array
        // into everything that consumes it.
        if (workNode instanceof LoadFieldNode load) {
            assert StringInliningSupport.getInstance().isStringValueField(load.field());
            worklist.enqueueAll(workNode.usages());
            stringNodes.add(load);
        } else if (workNode instanceof PhiNode phi) {
            worklist.enqueueAll(workNode.usages());
            stringNodes.add(phi);
        } else if (workNode instanceof PiNode pi) {
            worklist.enqueueAll(workNode.usages());
            stringNodes.add(pi);
        } else if (workNode instanceof CallTargetNode callTarget) {
            Invoke invoke = callTarget.invoke();
            if (invoke.getInvokeKind().isDirect() && Options.PreventStringValueEscaping.getValue()) {
                // The tracked arguments are captured before inlining, because inlining removes
                // this call target and its argument list.
                List<ValueNode> args = callTarget.arguments().filter(arg -> arg instanceof ValueNode && stringNodes.contains((ValueNode) arg)).snapshot();
                HostedMethod targetMethod = (HostedMethod) callTarget.targetMethod();
                StructuredGraph inlineGraph = targetMethod.compilationInfo.createGraph(workNode.getDebug(), graph.getOptions(), CompilationIdentifier.INVALID_COMPILATION_ID, true);
                /* Apply the canonicalizer to the newly inlined nodes. */
                Graph.Mark mark = graph.getMark();
                InliningUtil.inline(invoke, inlineGraph, false, targetMethod);
                CanonicalizerPhase.create().applyIncremental(graph, providers, mark);
                substitued = true;
                /* Inlining might have added new usages of the arguments that need to be considered. */
                for (ValueNode arg : args) {
                    // After inlining, the arguments feed the callee's inlined nodes. Those new
                    // usages have not been visited yet, so enqueueing them lets the analysis
                    // continue into the callee's code.
                    worklist.enqueueAll(arg.usages());
                }
            }
        } else if (workNode instanceof CopyOfNode copyOf) {
            // The original array is read before the node is replaced, because replaceWithInvoke
            // detaches the CopyOfNode from the graph.
            ValueNode arg = copyOf.getOriginal();
            // The copy operation becomes a static call, which is inlined at once, so the copy of
            // the String's array shows up as nodes the later steps can rewrite.
            Invoke invoke = copyOf.replaceWithInvoke();
            assert invoke.callTarget().invokeKind() == CallTargetNode.InvokeKind.Static;
            HostedMethod target = (HostedMethod) invoke.callTarget().targetMethod();
            StructuredGraph copyOfGraph = target.compilationInfo.createGraph(workNode.getDebug(), graph.getOptions(), CompilationIdentifier.INVALID_COMPILATION_ID, true);
            InliningUtil.inline(invoke, copyOfGraph, false, target);
            substitued = true;
            worklist.enqueueAll(arg.usages());
        } else {
            // Any other consumer of a tracked value must be one of allowedNodeTypes, or
            // compilation aborts with a GraalError.
            checkKnownNodeType(workNode);
        }
        return substitued;
    }

    /**
     * The match uses isAssignableFrom, so subclasses pass too; for example a ValuePhiNode is
     * accepted through PhiNode.
     */
    private static void checkKnownNodeType(Node n) {
        for (Class<?> t : allowedNodeTypes) {
            if (t.isAssignableFrom(n.getClass())) {
                return;
            }
        }
        throw GraalError.shouldNotReachHere("Unexpected node type: " + n);
    }

    /**
     * Prunes the set until nothing changes. A phi with any untracked input is removed and
     * remembered for conversion. A pi whose input is no longer tracked is removed. One removal can
     * make other nodes mixed, which is why the loop repeats. For example, phi1(load, foreign) is
     * removed in pass one, phi2(load, phi1) in pass two, and a pi on phi2 in pass three.
     */
    private static void convertPhiNodes(StructuredGraph graph, CoreProviders providers, EconomicSet<ValueNode> stringValues) {
        List<PhiNode> stringPhis = new ArrayList<>();
        boolean changed;
        do {
            changed = false;
            Iterator<ValueNode> it = stringValues.iterator();
            while (it.hasNext()) {
                Node node = it.next();
                if (node instanceof PhiNode phi) {
                    if (!allValuesInSet(phi, stringValues)) {
                        stringPhis.add(phi);
                        stringValues.remove(phi);
                        changed = true;
                    }
                } else if (node instanceof PiNode pi) {
                    // Pi nodes whose input is no longer tracked cannot be processed.
                    if (!stringValues.contains(pi.object())) {
                        stringValues.remove(pi);
                        changed = true;
                    }
                } else if (!(node instanceof LoadFieldNode)) {
                    // collectStringValues only ever adds loads, phis and pis, so any other node
                    // here breaks that rule.
                    throw GraalError.shouldNotReachHere("Unexpected node " + node);
                }
            }
        } while (changed);

        // Only removed phis are converted. A removed pi needs no conversion, since it now consumes
        // an untracked value that is an ordinary array.
        for (PhiNode phi : stringPhis) {
            convertPhiInputs(graph, providers, phi, stringValues);
        }
        graph.getDebug().dump(3, graph, "after converting phi nodes");
    }

    /**
     * Returns true only if every input of the phi is tracked; for a phi with no inputs it returns
     * true.
     */
    private static boolean allValuesInSet(PhiNode phi, EconomicSet<ValueNode> stringValues) {
        int valueCount = phi.valueCount();
        for (int i = 0; i < valueCount; i++) {
            if (!stringValues.contains(phi.valueAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each tracked input, a byte array copy is inserted at the end of the matching
     * predecessor, so the phi then merges only ordinary arrays.
     */
    private static void convertPhiInputs(StructuredGraph graph, CoreProviders providers, PhiNode phi, EconomicSet<ValueNode> stringValues) {
        AbstractMergeNode merge = phi.merge();
        // The values are snapshotted because each replacement below changes the phi's inputs while
        // the loop is still reading them by index.
        List<ValueNode> values = phi.values().snapshot();
        int valuesSize = values.size();
        for (int i = 0; i < valuesSize; i++) {
            ValueNode value = values.get(i);
            if (!stringValues.contains(value)) {
                continue;
            }
            // allowOthers is true, so only the first remaining occurrence is rewired. With inputs
            // [L, L, X], i=0 copies on edge 0 and replaces input 0, then i=1 copies on edge 1 and
            // replaces the next L, which is input 1.
            replaceWithNewArray(graph, providers, phi, merge.phiPredecessorAt(i), value, true);
        }
    }

    /**
     * Rewrites the consumers of every tracked load, phi and pi, in whatever order the set yields
     * them.
     */
    private static void convertUsages(StructuredGraph graph, CoreProviders providers, EconomicSet<ValueNode> stringValues) {
        for (ValueNode stringNode : stringValues) {
            convertNodeUsages(graph, providers, stringValues, stringNode);
        }
        graph.getDebug().dump(3, graph, "after converting usages");
    }

    private static void convertNodeUsages(StructuredGraph graph, CoreProviders providers, EconomicSet<ValueNode> stringValues, ValueNode stringNode) {
        // oldOffset is the base offset of the elements in a byte array, and newOffset is where the
        // inlined bytes start inside the hybrid String. delta is the shift added to raw offsets:
        // if they were 16 and 24, delta would be 8, and a raw offset of 16+i would become 24+i.
        int oldOffset = providers.getMetaAccess().getArrayBaseOffset(getStringElementKind());
        int newOffset = HybridOffsets.getArrayDataOffset(StringInliningSupport.getInstance().getHostedStringType());
        long delta = newOffset - oldOffset;

        // The usages are snapshotted because the rewrites below add and remove usages of
        // stringNode while the loop runs.
        for (Node usage : stringNode.usages().snapshot()) {
            if (!usage.isAlive()) {
                /* Skip usages deleted by earlier rewrites. */
                continue;
            }
            // A phi still tracked is handled as a value in its own right. A dropped phi no longer
            // uses this node, because convertPhiInputs rewired it to a copy.
            if (usage instanceof PhiNode phi) {
                assert stringValues.contains(phi) : usage;
                continue;
            } else if (usage instanceof PiNode pi) {
                assert stringValues.contains(pi) : usage;
                continue;
            } else if (usage instanceof CallTargetNode callTarget) {
                // A call that still receives the value gets a fresh byte array, copied before the
                // invoke, and every argument slot holding the value is switched to that copy.
                assert !callTarget.invokeKind().isDirect() || !Options.PreventStringValueEscaping.getValue() : "must be inlined otherwise";
                replaceWithNewArray(graph, providers, callTarget, (FixedNode) callTarget.invoke(), stringNode, false);
            } else if (usage instanceof IsNullNode isNull) {
                // A tracked value is treated as never null, so each null check on it is folded
                // away.
                removeNullChecks(isNull, graph);
                continue;
            } else if (usage instanceof CommitAllocationNode commit) {
                // Committed virtual objects that reference the value get a copy made before the
                // commit, so the materialized object holds an ordinary byte array.
                replaceWithNewArray(graph, providers, commit, commit, stringNode, false);
                continue;
            } else if (usage instanceof VirtualObjectState) {
                /* no conversion needed */
                continue;
            } else if (usage instanceof StoreFieldNode store) {
                // Stores into String.value are left for replaceAllocations. Stores into any other
                // field receive a copy, so no other object shares the String's bytes.
                if (StringInliningSupport.getInstance().isStringValueField(store.field())) {
                    continue;
                }
                replaceWithNewArray(graph, providers, store, store, stringNode, false);
                continue;
            } else if (usage instanceof ReturnNode ret) {
                // A returned value is replaced by a copy made just before the return.
                replaceWithNewArray(graph, providers, ret, ret, stringNode, false);
                continue;
            } else if (usage instanceof BasicArrayCopyNode) {
                // Array copies are swapped for hybrid copies that know the inlined layout, and
                // keep their frame states.
                replaceArrayCopy((BasicArrayCopyNode) usage, graph);
                continue;
            } else if (usage instanceof RawLoadNode rawLoad) {
                // The new load still reads stringNode, which becomes the String once
                // removeStringLoads runs. Its offset is shifted by delta to reach the same
                // element.
                assert rawLoad.object() == stringNode : rawLoad;
                ValueNode newOffsetNode = ConstantNode.forIntegerKind(JavaKind.Long, delta, graph);
                ValueNode alignedOffset = (ValueNode) graph.addOrUnique(AddNode.create(rawLoad.offset(), newOffsetNode, NodeView.DEFAULT));
                RawLoadNode alignedLoad = graph.add(
                                new RawLoadNode(stringNode, alignedOffset, rawLoad.accessKind(), rawLoad.getLocationIdentity(), rawLoad.isLocationForced(), rawLoad.getMemoryOrder()));
                graph.replaceFixedWithFixed(rawLoad, alignedLoad);
                continue;
            } else if (usage instanceof ComputeObjectAddressNode objectAddr) {
                assert objectAddr.getObject() == stringNode : objectAddr;
                ValueNode newOffsetNode = ConstantNode.forIntegerKind(JavaKind.Long, delta, graph);
                // The address is adjusted in place by adding delta to its existing offset.
                objectAddr.setOffset((ValueNode) graph.addOrUnique(AddNode.create(objectAddr.getOffset(), newOffsetNode, NodeView.DEFAULT)));
                continue;
            } else if (usage instanceof ObjectEqualsNode objectEquals) {
                /* no conversion needed */
                continue;
            } else if (usage instanceof ArrayEqualsNode arrayEquals) {
                // The byte-array equality becomes a stride-equals node with explicit base offsets:
                // newOffset for each side that is stringNode and oldOffset otherwise. For example,
                // equals(s.value, other) gets (newOffset, oldOffset), and the String side's type
                // is set to the hosted String type.
                GraalError.guarantee(arrayEquals.getKind() == getStringElementKind(), "ArrayEqualsNode on a String array must be of JavaKind.Byte");
                ValueNode array1Offset = ConstantNode.forIntegerKind(JavaKind.Long, arrayEquals.getArray1() == stringNode ? newOffset : oldOffset, graph);
                ValueNode array2Offset = ConstantNode.forIntegerKind(JavaKind.Long, arrayEquals.getArray2() == stringNode ? newOffset : oldOffset, graph);
                ArrayStrideEqualsNode stringEquals = graph.add(
                                new ArrayStrideEqualsNode(arrayEquals.getArray1(), array1Offset, arrayEquals.getArray2(), array2Offset, arrayEquals.getLength(),
                                                null,
                                                Stride.fromJavaKind(arrayEquals.getKind()), Stride.fromJavaKind(arrayEquals.getKind()),
                                                pickStringType(arrayEquals.getArray1() == stringNode, null),
                                                pickStringType(arrayEquals.getArray2() == stringNode, null),
                                                arrayEquals.getRuntimeCheckedCPUFeatures(),
                                                arrayEquals.getLocationIdentity()));
                graph.replaceFixedWithFixed(arrayEquals, stringEquals);
                continue;
            } else if (usage instanceof ArrayStrideEqualsNode arrayStringEquals) {
                // The offsets of a stride-equals node are already absolute, so delta is added only
                // to the side or sides that are stringNode. The other side keeps its offset and
                // array type.
                assert arrayStringEquals.getArrayA() == stringNode || arrayStringEquals.getArrayB() == stringNode : arrayStringEquals;
                ValueNode offsetA = adjustOffset(graph, arrayStringEquals.getArrayA(), stringNode, delta, arrayStringEquals.getOffsetA());
                ValueNode offsetB = adjustOffset(graph, arrayStringEquals.getArrayB(), stringNode, delta, arrayStringEquals.getOffsetB());
                ArrayStrideEqualsNode adjusted = graph.add(
                                new ArrayStrideEqualsNode(arrayStringEquals.getArrayA(), offsetA, arrayStringEquals.getArrayB(), offsetB, arrayStringEquals.getLength(),
                                                arrayStringEquals.getDynamicStrides(), arrayStringEquals.getStrideA(),
                                                arrayStringEquals.getStrideB(), pickStringType(arrayStringEquals.getArrayA() == stringNode, arrayStringEquals.getArrayTypeA()),
                                                pickStringType(arrayStringEquals.getArrayB() == stringNode, arrayStringEquals.getArrayTypeB()),
                                                arrayStringEquals.getRuntimeCheckedCPUFeatures(), arrayStringEquals.getLocationIdentity()));
                graph.replaceFixedWithFixed(arrayStringEquals, adjusted);
                continue;
            } else if (usage instanceof ArrayRegionEqualsNode regionEquals) {
                assert regionEquals.getArrayA() == stringNode || regionEquals.getArrayB() == stringNode : regionEquals;
                // Region equality is rewritten the same way: offsets on stringNode's side are
                // shifted by delta, and the result is a stride-equals node typed with the String
                // type for that side.
                ValueNode offsetA = adjustOffset(graph, regionEquals.getArrayA(), stringNode, delta, regionEquals.getOffsetA());
                ValueNode offsetB = adjustOffset(graph, regionEquals.getArrayB(), stringNode, delta, regionEquals.getOffsetB());
                ArrayStrideEqualsNode adjusted = graph.add(
                                new ArrayStrideEqualsNode(regionEquals.getArrayA(), offsetA, regionEquals.getArrayB(), offsetB, regionEquals.getLength(),
                                                regionEquals.getDynamicStrides(),
                                                regionEquals.getStrideA(), regionEquals.getStrideB(),
                                                pickStringType(regionEquals.getArrayA() == stringNode, null),
                                                pickStringType(regionEquals.getArrayB() == stringNode, null),
                                                regionEquals.getRuntimeCheckedCPUFeatures(), regionEquals.getLocationIdentity()));
                graph.replaceFixedWithFixed(regionEquals, adjusted);
                continue;
            } else if (usage instanceof StringIndexOfNode stringIndexOf) {
                /* already in intrinsified form */
                assert isStringValueType(stringIndexOf.getArrayType()) : stringIndexOf;
                // Nothing to change; the assert only checks that the node was built for the String
                // type.
                continue;
            } else if (usage instanceof ArrayIndexOfNode indexOf) {
                // An index search over the array is turned into a String index search, keeping its
                // stride, variant, bounds and search values. The array offset is shifted by delta.
                assert indexOf.getArrayPointer() == stringNode : indexOf;
                ValueNode newOffsetNode = ConstantNode.forIntegerKind(JavaKind.Long, delta, graph);
                ValueNode arrayAddress = (ValueNode) graph.addOrUnique(AddNode.create(indexOf.getArrayOffset(), newOffsetNode, NodeView.DEFAULT));
                StringIndexOfNode stringIndexOf = graph.add(
                                new StringIndexOfNode(indexOf.getStride(), StringInliningSupport.getInstance().getHostedStringType(),
                                                indexOf.getVariant(), indexOf.getRuntimeCheckedCPUFeatures(), indexOf.getLocationIdentity(),
                                                indexOf.getArrayPointer(), arrayAddress, indexOf.getArrayLength(), indexOf.getFromIndex(),
                                                indexOf.getSearchValues().toArray(ValueNode.EMPTY_ARRAY)));
                graph.replaceFixedWithFixed(indexOf, stringIndexOf);
                continue;
            } else if (usage instanceof StringIndexAddressNode stringIndexAddress) {
                /* already in intrinsified form */
                assert isStringValueType(stringIndexAddress.getArrayType()) : stringIndexAddress;
                // Nothing to change; the assert only checks that the node was built for the String
                // type.
                continue;
            } else if (usage instanceof IndexAddressNode indexAddress) {
                // An element address is replaced by a node that computes the address inside the
                // String, given the hosted String type and the original element kind.
                assert indexAddress.getArray() == stringNode : indexAddress;
                indexAddress.replaceAndDelete(
                                graph.unique(new StringIndexAddressNode(indexAddress.getArray(), indexAddress.getIndex(), StringInliningSupport.getInstance().getHostedStringType(),
                                                indexAddress.getElementKind())));
                continue;
            } else if (usage instanceof SubstrateObjectCloneWithExceptionNode clone) {
                /*
                 * The clone is replaced by a new byte array that receives a copy of the inlined
                 * value.
                 */
                ArrayLengthNode length = (ArrayLengthNode) graph.add(new ArrayLengthNode(clone.getObject()));
                // The new byte array is as long as the source.
                NewArrayNode copy = (NewArrayNode) graph.add(new NewArrayNode(lookupByteType(providers), length, false, null));
                PublishWritesNode publishStores = (PublishWritesNode) graph.add(new PublishWritesNode(copy));
                ValueNode zero = (ValueNode) graph.unique(ConstantNode.forInt(0));
                HybridArrayCopyNode range = (HybridArrayCopyNode) graph.add(
                                new HybridArrayCopyNode(clone.getObject(), zero, copy, zero, length, getStringElementKind()));
                // The copy takes over the clone's state after, so deoptimization after the copy
                // resumes where the clone would have.
                range.setStateAfter(clone.stateAfter());
                // Frame states see the new array directly, and every other usage sees it through
                // publishStores, so normal code only reads the array once its writes are
                // published.
                clone.replaceAtMatchingUsages(copy, s -> s instanceof VirtualState);
                clone.replaceAtUsages(publishStores);
                // The copy takes the clone's place in the control flow. The next lines give the
                // order length, allocation, copy, then the copy's normal successor, and then
                // publishStores.
                graph.replaceWithExceptionSplit(clone, range);
                graph.addBeforeFixed(range, copy);
                graph.addBeforeFixed(copy, length);
                graph.addAfterFixed(range.next(), publishStores);
                // The copy is turned into its non-throwing form, so it no longer has an exception
                // edge.
                range.replaceWithNonThrowing();
                continue;
            } else {
                checkKnownNodeType(usage);
                continue;
            }
        }
    }

    /**
     * Adds delta only when array is stringNode. Otherwise the existing offset node is returned
     * unchanged.
     */
    private static ValueNode adjustOffset(StructuredGraph graph, ValueNode array, ValueNode stringNode, long delta, ValueNode oldOffset) {
        return array == stringNode
                        ? (ValueNode) graph.addOrUnique(AddNode.create(oldOffset, ConstantNode.forIntegerKind(JavaKind.Long, delta, graph), NodeView.DEFAULT))
                        : oldOffset;
    }

    /**
     * Returns the hosted String type for the side that is the inlined value, and the given type,
     * which may be null, otherwise.
     */
    private static ResolvedJavaType pickStringType(boolean isStringNode, ResolvedJavaType type) {
        if (isStringNode) {
            return StringInliningSupport.getInstance().getHostedStringType();
        } else {
            return type;
        }
    }

    private static boolean isStringValueType(ResolvedJavaType resolvedJavaType) {
        return StringInliningSupport.getInstance().isStringType(resolvedJavaType);
    }

    /**
     * Inserts a new byte array, a hybrid copy of stringNode into it, a BeginNode and a publish
     * node between targetSuccessor and its predecessor, then points target at the published array.
     * Precondition: targetSuccessor is not a BeginNode and its predecessor is a FixedWithNextNode.
     */
    private static void replaceWithNewArray(StructuredGraph graph, CoreProviders providers, ValueNode target, FixedNode targetSuccessor, ValueNode stringNode, boolean allowOthers) {
        assert !(targetSuccessor instanceof BeginNode);
        FixedWithNextNode predecessor = (FixedWithNextNode) targetSuccessor.predecessor();

        // The length may fold to a constant or become a fixed node that is not yet linked.
        // insertBeforeNextNode below places it before the allocation in the second case.
        ValueNode arrayLength = (ValueNode) graph.addOrUnique(ArrayLengthNode.create(stringNode, providers.getConstantReflection()));

        NewArrayNode newArray = graph.add(new NewArrayNode(lookupByteType(providers), arrayLength, false));

        ConstantNode zero = (ConstantNode) graph.unique(ConstantNode.forInt(0));
        HybridArrayCopyNode copy = graph.add(new HybridArrayCopyNode(stringNode, zero, newArray, zero, arrayLength, getStringElementKind()));

        PublishWritesNode publishWrites = graph.add(new PublishWritesNode(newArray));

        // The copy is made non-throwing and carries no frame states, so it adds no exception edge
        // or deoptimization point at the insertion site.
        copy.replaceWithNonThrowing();
        copy.setStateDuring(null);
        copy.setStateAfter(null);

        // Resulting control order: predecessor, newArray, copy, begin, publishWrites,
        // targetSuccessor.
        predecessor.setNext(newArray);
        newArray.setNext(copy);
        AbstractBeginNode begin = graph.add(new BeginNode());
        copy.setNext(begin);
        begin.setNext(publishWrites);
        publishWrites.setNext(targetSuccessor);

        /*
         * If the length node is a fixed node that is not yet part of the control flow, place it
         * before the allocation.
         */
        insertBeforeNextNode(newArray, arrayLength, graph);

        // Phis use the first-match form so that each predecessor edge replaces only one input (see
        // convertPhiInputs). Every other target has all its inputs equal to stringNode replaced.
        if (allowOthers) {
            /* only the first matching argument needs to be updated */
            target.replaceFirstInput(stringNode, publishWrites);
        } else {
            target.replaceAllInputs(stringNode, publishWrites);
        }
    }

    /**
     * Each check must guard an IfNode. The true branch, taken on null, is killed and the split is
     * removed in favour of the false branch. Any other consumer aborts compilation.
     */
    private static void removeNullChecks(IsNullNode isNull, StructuredGraph graph) {
        for (Node isNullUsage : isNull.usages().snapshot()) {
            if (isNullUsage instanceof IfNode ifNode) {
                GraphUtil.killCFG(ifNode.trueSuccessor());
                graph.removeSplit(ifNode, ifNode.falseSuccessor());
            } else {
                throw GraalError.shouldNotReachHere(isNull + " is used by " + isNullUsage);
            }
        }
    }

    /**
     * Copies that are already hybrid are left alone, and null is returned for them. Other copies
     * are rebuilt with the same operands and states, and spliced in with their exception edge.
     */
    private static HybridArrayCopyNode replaceArrayCopy(BasicArrayCopyNode copy, StructuredGraph graph) {
        if (copy instanceof HybridArrayCopyNode) {
            return null;
        }
        HybridArrayCopyNode hybridArrayCopy = graph.add(new HybridArrayCopyNode(copy.getSource(), copy.getSourcePosition(), copy.getDestination(),
                        copy.getDestinationPosition(), copy.getLength(), copy.getElementKind()));

        hybridArrayCopy.setStateDuring(copy.stateDuring());
        hybridArrayCopy.setStateAfter(copy.stateAfter());

        graph.replaceWithExceptionSplit(copy, hybridArrayCopy);
        return hybridArrayCopy;
    }

    /**
     * Every remaining value load is replaced by its receiver String and unlinked from control
     * flow. The assert requires the receiver to be already proven non-null.
     */
    private static void removeStringLoads(StructuredGraph graph) {
        for (LoadFieldNode load : graph.getNodes().filter(LoadFieldNode.class)) {
            if (StringInliningSupport.getInstance().isStringValueField(load.field())) {
                assert StampTool.isPointerNonNull(load.object()) : "there must be an existing null check";
                load.replaceAtUsages(load.object());
                graph.removeFixed(load);
            }
        }
        graph.getDebug().dump(3, graph, "after removing LoadField nodes");
    }

    private static void fixStamps(StructuredGraph graph, EconomicSet<? extends ValueNode> stringValues) {
        applyStamps(graph, stringValues);
        graph.getDebug().dump(3, graph, "after fixing stamps");
    }

    /**
     * Phis are retyped in place to the String stamp. Pis are rebuilt with the new stamp and the
     * same guard, and the old pi is deleted. Loads are skipped: they are dead after
     * removeStringLoads and bypassed by the isAlive check, and the explicit branch covers any that
     * remain.
     */
    private static void applyStamps(StructuredGraph graph, EconomicSet<? extends ValueNode> stringValues) {
        Stamp valueStamp = StringInliningSupport.getInstance().getStringStamp();
        for (Node stringValue : stringValues) {
            if (!stringValue.isAlive()) {
                continue;
            }
            if (stringValue instanceof PhiNode phi) {
                assert StampTool.isPointerNonNull(phi);
                phi.setStamp(valueStamp);
            } else if (stringValue instanceof PiNode pi) {
                PiNode node = graph.addWithoutUnique(new PiNode(pi.object(), valueStamp, (ValueNode) pi.getGuard()));
                pi.replaceAtUsages(node);
                pi.safeDelete();
            } else if (stringValue instanceof LoadFieldNode) {
                continue;
            } else {
                throw GraalError.shouldNotReachHere("Unexpected node type: " + stringValue);
            }
        }
    }

    /**
     * Replaces frame state usages of String allocations with the null constant, the allocations
     * with {@link SubstrateNewHybridInstanceNode} and the stores to {@code String.value} with array
     * copies.
     */
    private static void replaceAllocations(StructuredGraph graph, CoreProviders providers) {
        // The null constant stands in for the old allocation in frame states, because that
        // allocation is removed below.
        ConstantNode nullConst = ConstantNode.forConstant(JavaConstant.NULL_POINTER, providers.getMetaAccess(), graph);
        ResolvedJavaType byteType = lookupByteType(providers);

        /* Allocations with several stores to String.value, merged after all stores are converted. */
        List<SplitAllocation> multiTargetDeps = new ArrayList<>();

        // Groups the stores into String.value by the String allocation they write to, so that each
        // allocation knows how many hybrid allocations it needs.
        EconomicMap<NewInstanceNode, List<StoreFieldNode>> storeInfo = mapStoresByAllocation(graph);

        MapCursor<NewInstanceNode, List<StoreFieldNode>> stores = storeInfo.getEntries();
        while (stores.advance()) {
            NewInstanceNode oldAllocation = stores.getKey();
            List<StoreFieldNode> storeList = stores.getValue();

            // frame states referring to the old allocation see null instead
            oldAllocation.replaceAtUsages(nullConst, usage -> usage instanceof FrameState, false);

            int n = storeList.size();
            SubstrateNewHybridInstanceNode[] newAllocations = new SubstrateNewHybridInstanceNode[n];
            for (int j = 0; j < n; j++) {
                StoreFieldNode store = storeList.get(j);

                // The hybrid instance is sized by the length of the byte array stored into it.
                ValueNode bytesLength = (ValueNode) graph.addOrUnique(ArrayLengthNode.create(store.value(), providers.getConstantReflection()));

                SubstrateNewHybridInstanceNode newAlloc = graph.add(new SubstrateNewHybridInstanceNode(oldAllocation.instanceClass(), byteType, bytesLength));
                newAllocations[j] = newAlloc;

                // allocation must happen prior to the store
                graph.addBeforeFixed(store, newAlloc);
                insertBeforeNextNode(newAlloc, bytesLength, graph);

                // The store becomes a copy whose destination is still the old allocation. That
                // destination is rewired to the new allocation, either by replaceAtUsages in the
                // single-store case or by rewireMergedAllocation.
                splitStoreField(graph, store, bytesLength);
            }

            // With one store, every usage of the old allocation can simply point to the one new
            // allocation.
            if (n == 1) {
                // common simple case, just replace
                oldAllocation.replaceAtUsages(newAllocations[0]);
                graph.removeFixed(oldAllocation);

            } else {
                /* Defer merging the allocations until all allocations are set up. */
                multiTargetDeps.add(new SplitAllocation(oldAllocation, newAllocations));
            }
        }

        if (!multiTargetDeps.isEmpty()) {
            // The schedule supplies the control flow graph that rewireMergedAllocation uses to map
            // nodes to blocks.
            SchedulePhase.runWithoutContextOptimizations(graph);
            StructuredGraph.ScheduleResult schedule = graph.getLastSchedule();
            for (SplitAllocation splitAllocation : multiTargetDeps) {
                // Collect the ends reachable from each new allocation.
                ArrayDeque<PhiInput> endNodes = new ArrayDeque<>(splitAllocation.size());
                for (int j = 0; j < splitAllocation.size(); j++) {
                    // Every end node reachable from each new allocation is queued, paired with
                    // that allocation as the value flowing through it.
                    collectEndNodes(splitAllocation.nodes[j], splitAllocation.nodes[j], endNodes);
                }
                rewireMergedAllocation(graph, endNodes, splitAllocation.allocation, splitAllocation.nodes, schedule);
                graph.removeFixed(splitAllocation.allocation);
            }
        }

        // all other allocations are replaced by empty String instances
        for (NewInstanceNode oldAllocation : findInstanceAllocations(graph)) {
            if (oldAllocation.hasNoUsages()) {
                // unused allocations are removed
                graph.removeFixed(oldAllocation);
                continue;
            }
            // the remaining allocations get a length of zero
            ConstantNode zero = (ConstantNode) graph.unique(ConstantNode.forInt(0));
            SubstrateNewHybridInstanceNode newAllocation = graph.add(new SubstrateNewHybridInstanceNode(oldAllocation.instanceClass(), byteType, zero));
            graph.replaceFixedWithFixed(oldAllocation, newAllocation);
        }

        // No store to String.value may remain
        for (StoreFieldNode store : graph.getNodes().filter(StoreFieldNode.class)) {
            if (StringInliningSupport.getInstance().isStringValueField(store.field())) {
                GraalError.shouldNotReachHere("Unexpected write to String.value: " + store + " in " + graph.method());
            }
        }
    }

    /**
     * Selects allocations whose instance class StringInliningSupport treats as String.
     */
    private static NodeIterable<NewInstanceNode> findInstanceAllocations(StructuredGraph graph) {
        return graph.getNodes().filter(NewInstanceNode.class).filter(StringInliningPhase::isStringAllocation);
    }

    /**
     * Returns false for anything that is not a NewInstanceNode, so mapStoresByAllocation can pass
     * any store receiver.
     */
    private static boolean isStringAllocation(Node node) {
        if (node instanceof NewInstanceNode allocation) {
            return isStringValueType(allocation.instanceClass());
        }
        return false;
    }

    /**
     * This method manages the creation of phis for allocated objects that can be turned into an
     * associated byte[] at multiple locations.
     */
    private static void rewireMergedAllocation(StructuredGraph graph, ArrayDeque<PhiInput> phiIndicies, NewInstanceNode allocation, SubstrateNewHybridInstanceNode[] allocs,
                    StructuredGraph.ScheduleResult schedule) {
        // Takes end nodes from the queue, each paired with the object flowing through it. At the
        // end's merge, old phis that had the allocation on that edge get the object, and a
        // String-stamped phi for that merge records it. When a merge's phi has all forward inputs
        // set and none is the allocation, that merge's own ends are queued with the phi as their
        // value. This spreads the choice forward until the queue runs out or the allocation has no
        // usages.
        if (!allocation.hasUsages()) {
            return;
        }
        EconomicSet<Node> seenNodes = EconomicSet.create();
        EconomicMap<AbstractMergeNode, PhiNode> phis = EconomicMap.create();
        while (allocation.hasUsages() && !phiIndicies.isEmpty()) {
            PhiInput phiInput = phiIndicies.remove();
            AbstractEndNode endIndex = phiInput.end;
            AbstractMergeNode merge = endIndex.merge();

            // the path we come from now refers to the newly materialized object
            replaceMergeInput(merge, allocation, phiInput);
            // Only one new phi is created per merge, and every edge into that merge fills it.
            PhiNode phi = getOrCreatePhi(graph, phis, merge);
            phi.setValueAt(endIndex, phiInput.value);

            // A merge's ends are queued once, the first time its phi is complete, tracked through
            // seenNodes.
            if (allInputsDefined(phi, allocation)) {
                // Schedule merges connected to fully defined usages
                if (!seenNodes.contains(merge)) {
                    seenNodes.add(merge);
                    collectEndNodes(merge, phi, phiIndicies);
                }
            }
        }

        // Each remaining usage is resolved by walking up from its block. It gets the allocation of
        // the first block that holds one, or the phi of the first merge reached. The assert below
        // requires each block to hold at most one new allocation.
        ControlFlowGraph cfg = schedule.getCFG();
        EconomicMap<HIRBlock, SubstrateNewHybridInstanceNode> allocMap = EconomicMap.create(allocs.length);
        for (SubstrateNewHybridInstanceNode materialized : allocs) {
            HIRBlock block = cfg.blockFor(materialized);
            assert !allocMap.containsKey(block);
            allocMap.put(block, materialized);
        }

        for (Node usage : allocation.usages().snapshot()) {
            HIRBlock block;
            if (usage instanceof ValueProxyNode) {
                // A value proxy is resolved through the block of its proxy point, the loop exit,
                // rather than its own position.
                block = cfg.blockFor(((ValueProxyNode) usage).proxyPoint());
            } else {
                block = cfg.blockFor(usage);
            }
            SubstrateNewHybridInstanceNode newAlloc = null;
            while ((newAlloc = allocMap.get(block)) == null) {
                AbstractBeginNode beginNode = block.getBeginNode();
                if (beginNode instanceof AbstractMergeNode merge) {
                    PhiNode existingPhi = phis.get(merge);
                    // A merge reached this way must already have a phi from the propagation above.
                    assert existingPhi != null;
                    usage.replaceAllInputs(allocation, existingPhi);
                    break;
                }
                // Blocks that do not begin with a merge are expected to have exactly one
                // predecessor, so the walk up never branches.
                assert block.getPredecessorCount() == 1;
                block = block.getFirstPredecessor();
            }
            if (newAlloc != null) {
                // This usage was dominated by one of the new allocations
                usage.replaceAllInputs(allocation, newAlloc);
            }
        }
        // kill any phis left without usages
        MapCursor<AbstractMergeNode, PhiNode> cursor = phis.getEntries();
        while (cursor.advance()) {
            PhiNode phiNode = cursor.getValue();
            if (phiNode.hasNoUsages() && phiNode.isAlive()) {
                phiNode.safeDelete();
            }
        }
    }

    /**
     * On the given edge, every existing phi of the merge that received the old allocation now
     * receives the new value instead.
     */
    private static void replaceMergeInput(AbstractMergeNode merge, NewInstanceNode allocation, PhiInput input) {
        for (PhiNode phi : merge.phis()) {
            if (phi.valueAt(input.end) == allocation) {
                phi.setValueAt(input.end, input.value);
            }
        }
    }

    /**
     * Creates at most one phi per merge. It has the String stamp and an input slot for each
     * predecessor; the slots start empty and are filled by setValueAt.
     */
    private static PhiNode getOrCreatePhi(StructuredGraph graph, EconomicMap<AbstractMergeNode, PhiNode> phis, AbstractMergeNode merge) {
        PhiNode existingPhi = phis.get(merge);
        if (existingPhi == null) {
            Stamp phiStamp = StringInliningSupport.getInstance().getStringStamp();
            PhiNode newPhi = graph.addWithoutUnique(new ValuePhiNode(phiStamp, merge, new PhiNode[merge.phiPredecessorCount()]));
            phis.put(merge, newPhi);
            existingPhi = newPhi;
        }
        return existingPhi;
    }

    /**
     * Only forward ends are checked. A null or old-allocation input means some incoming path is
     * not resolved yet.
     */
    private static boolean allInputsDefined(PhiNode phi, NewInstanceNode allocation) {
        for (int i = 0; i < phi.merge().forwardEndCount(); i++) {
            ValueNode phiInput = phi.valueAt(i);
            if (phiInput == null || phiInput == allocation) {
                return false;
            }
        }
        return true;
    }

    /** Replaces the store by an array copy into the allocated object. */
    private static HybridArrayCopyNode splitStoreField(StructuredGraph graph, StoreFieldNode store, ValueNode byteAraryLen) {
        ConstantNode zero = (ConstantNode) graph.unique(ConstantNode.forInt(0));
        HybridArrayCopyNode replace = graph.add(
                        new HybridArrayCopyNode(store.value(), zero, store.object(), zero, byteAraryLen, getStringElementKind()));
        // The copy cannot throw, has no state during, and takes the store's state after, so
        // deoptimization resumes after the store.
        replace.replaceWithNonThrowing();
        replace.setStateDuring(null);
        replace.setStateAfter(store.stateAfter());

        // The successor is detached first, so that the replacement can take it behind a new
        // BeginNode.
        FixedNode successor = store.next();
        store.setNext(null);

        AbstractBeginNode begin = graph.add(new BeginNode());
        replace.setNext(begin);
        begin.setNext(successor);
        // The copy takes the store's place, and every usage of the store now refers to the copy.
        store.replaceAndDelete(replace);
        insertBeforeNextNode(replace, byteAraryLen, graph);
        return replace;
    }

    /**
     * Walks control flow forward from the start node, following next links and every successor of
     * a split. It records each end node reached, paired with value, and stops at control sinks. A
     * node of any other shape aborts compilation.
     */
    private static void collectEndNodes(FixedNode materializingStart, ValueNode value, ArrayDeque<PhiInput> values) {
        ArrayDeque<FixedNode> toProcess = new ArrayDeque<>(1);
        toProcess.add(materializingStart);
        while (!toProcess.isEmpty()) {
            FixedNode current = toProcess.remove();
            while (true) {
                if (current instanceof AbstractEndNode) {
                    AbstractEndNode end = (AbstractEndNode) current;
                    values.add(new PhiInput(value, end));
                    break;
                }

                if (current instanceof ControlSinkNode) {
                    break;
                } else if (current instanceof FixedWithNextNode) {
                    current = ((FixedWithNextNode) current).next();
                } else if (current instanceof ControlSplitNode) {
                    Iterable<Node> successors = ((ControlSplitNode) current).successors();
                    Iterator<Node> iterator = successors.iterator();
                    while (iterator.hasNext()) {
                        FixedNode successor = (FixedNode) iterator.next();
                        toProcess.add(successor);
                    }
                    break;
                } else {
                    throw GraalError.shouldNotReachHere("Unexpected node: " + current);
                }
            }
        }
    }

    /**
     * Every store to String.value must write to a String allocation in this graph; a store to any
     * other receiver aborts compilation.
     */
    private static EconomicMap<NewInstanceNode, List<StoreFieldNode>> mapStoresByAllocation(StructuredGraph graph) {
        EconomicMap<NewInstanceNode, List<StoreFieldNode>> map = EconomicMap.create();
        for (StoreFieldNode store : graph.getNodes().filter(StoreFieldNode.class)) {
            if (StringInliningSupport.getInstance().isStringValueField(store.field())) {
                ValueNode receiver = store.object();
                if (isStringAllocation(receiver)) {
                    NewInstanceNode allocation = (NewInstanceNode) receiver;
                    List<StoreFieldNode> stores = map.get(allocation);
                    if (stores == null) {
                        stores = new ArrayList<>(1);
                        map.put(allocation, stores);
                    }
                    stores.add(store);
                } else {
                    throw GraalError.shouldNotReachHere("Unexpected type: " + receiver.getClass());
                }
            }
        }
        return map;
    }

    /**
     * Inserts {@code newNode} before {@code anchor} if it is a fixed node that is not yet part of
     * the control flow.
     */
    private static void insertBeforeNextNode(FixedNode anchor, ValueNode newNode, StructuredGraph graph) {
        // Only a fixed node not yet linked, one with no next, is inserted. Floating nodes and
        // nodes already placed are left where they are.
        if (newNode instanceof FixedWithNextNode next && next.next() == null) {
            graph.addBeforeFixed(anchor, next);
        }
    }

    /**
     * The inlined String bytes always use byte elements.
     */
    private static JavaKind getStringElementKind() {
        return JavaKind.Byte;
    }

    private static ResolvedJavaType lookupByteType(CoreProviders providers) {
        return providers.getMetaAccess().lookupJavaType(byte.class);
    }

    /**
     * One queue entry for rewireMergedAllocation: the value that reaches a merge through the given
     * end.
     */
    private static class PhiInput {
        final ValueNode value;
        final AbstractEndNode end;

        PhiInput(ValueNode value, AbstractEndNode end) {
            this.value = value;
            this.end = end;
        }
    }

    /**
     * A String allocation that had several value stores, together with the hybrid allocation
     * created for each store, in store order.
     */
    private static class SplitAllocation {
        final NewInstanceNode allocation;
        final SubstrateNewHybridInstanceNode[] nodes;

        SplitAllocation(NewInstanceNode allocation, SubstrateNewHybridInstanceNode[] allocs) {
            this.allocation = allocation;
            this.nodes = allocs;
        }

        public int size() {
            return nodes.length;
        }
    }

    /**
     * A FIFO queue that lets each node in at most once, tracked by a bitmap of visited nodes. Dead
     * nodes are never enqueued.
     */
    private static class NodeWorklist {
        private final NodeBitMap visitedNodes;
        private final ArrayDeque<Node> worklist;

        NodeWorklist(StructuredGraph graph) {
            this.visitedNodes = graph.createNodeBitMap();
            this.worklist = new ArrayDeque<>();
        }

        public void enqueue(ValueNode node) {
            // Grows the bitmap to cover nodes added to the graph after the worklist was created,
            // for example by inlining.
            visitedNodes.grow();
            if (node.isAlive() && !visitedNodes.contains(node)) {
                visitedNodes.mark(node);
                worklist.add(node);
            }
        }

        public void enqueueAll(NodeIterable<Node> nodes) {
            visitedNodes.grow();
            for (Node node : nodes) {
                if (node.isAlive() && !visitedNodes.contains(node)) {
                    visitedNodes.mark(node);
                    worklist.add(node);
                }
            }
        }

        public Node dequeue() {
            return worklist.remove();
        }

        public boolean isEmpty() {
            return worklist.isEmpty();
        }
    }

    /**
     * Assertion-only check that no plain String allocation and no load or store of String.value
     * remains. It returns true so that it can sit inside an assert.
     */
    private static boolean verifyInlinedStrings(StructuredGraph graph) {
        assert assertEmpty(findInstanceAllocations(graph));
        assert assertEmptyWithMessage(graph.getNodes().filter(AccessFieldNode.class).filter(node -> StringInliningSupport.getInstance().isStringValueField(((AccessFieldNode) node).field())),
                        "Expected all AccessFieldNodes on String.value to have been removed");
        return true;
    }

    private static boolean assertEmpty(NodeIterable<?> nodes) {
        assert nodes.isEmpty() : nodes.snapshot();
        return true;
    }

    private static boolean assertEmptyWithMessage(NodeIterable<?> nodes, String msg) {
        assert nodes.isEmpty() : msg + ": " + nodes.snapshot();
        return true;
    }
}
