/*
 * Rewrites a hosted graph so that each string keeps the elements of its String.value array inside
 * the string object itself, as a hybrid instance. String allocations and their String.value stores
 * become SubstrateNewHybridInstanceNodes, and any remaining value stores become
 * InlinedArrayCopyNodes into the string. Loads of String.value are replaced by a PiNode over the
 * string with the inlined value stamp, and each consumer of a load is rewritten to its inlined
 * counterpart. run applies these steps in a fixed order: the load rewriting asserts that no
 * String.value store remains, and the earlier steps guarantee that.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.svm.core.graal.jdk.ArrayCopyWithExceptionNode;
import com.oracle.svm.core.graal.nodes.SubstrateNewHybridInstanceNode;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.enterprise.core.stringinlining.ArrayBaseOffsets;
import com.oracle.svm.enterprise.core.stringinlining.InlinedArrayCompareToNode;
import com.oracle.svm.enterprise.core.stringinlining.InlinedArrayEqualsNode;
import com.oracle.svm.enterprise.core.stringinlining.InlinedArrayIndexOfNode;
import com.oracle.svm.enterprise.core.stringinlining.InlinedArrayRegionEqualsNode;
import com.oracle.svm.enterprise.core.stringinlining.InlinedIndexAddressNode;
import com.oracle.svm.enterprise.core.stringinlining.NewInlinedStringNode;
import com.oracle.svm.enterprise.core.stringinlining.arraycopy.InlinedArrayCopyNode;
import com.oracle.svm.enterprise.hosted.stringinlining.StringInliningHelper;
import com.oracle.svm.hosted.meta.HostedField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Graph;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeWorkList;
import jdk.graal.compiler.graph.iterators.FilteredNodeIterable;
import jdk.graal.compiler.graph.iterators.NodeIterable;
import jdk.graal.compiler.graph.iterators.NodePredicates;
import jdk.graal.compiler.nodes.AbstractEndNode;
import jdk.graal.compiler.nodes.AbstractMergeNode;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ControlSinkNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.FullInfopointNode;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.MergeNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.PhiNode;
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.ReturnNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.ValuePhiNode;
import jdk.graal.compiler.nodes.WithExceptionNode;
import jdk.graal.compiler.nodes.calc.AddNode;
import jdk.graal.compiler.nodes.calc.IsNullNode;
import jdk.graal.compiler.nodes.extended.RawLoadNode;
import jdk.graal.compiler.nodes.java.AccessFieldNode;
import jdk.graal.compiler.nodes.java.ArrayLengthNode;
import jdk.graal.compiler.nodes.java.LoadFieldNode;
import jdk.graal.compiler.nodes.java.LoadIndexedNode;
import jdk.graal.compiler.nodes.java.NewArrayNode;
import jdk.graal.compiler.nodes.java.StoreFieldNode;
import jdk.graal.compiler.nodes.java.StoreIndexedNode;
import jdk.graal.compiler.nodes.memory.address.IndexAddressNode;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.nodes.virtual.CommitAllocationNode;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.common.CanonicalizerPhase;
import jdk.graal.compiler.phases.common.util.EconomicSetNodeEventListener;
import jdk.graal.compiler.replacements.amd64.AMD64ArrayIndexOfDispatchNode;
import jdk.graal.compiler.replacements.arraycopy.ArrayCopy;
import jdk.graal.compiler.replacements.nodes.ArrayCompareToNode;
import jdk.graal.compiler.replacements.nodes.ArrayEqualsNode;
import jdk.graal.compiler.replacements.nodes.ArrayRegionEqualsNode;

/**
 * Lowers {@link NewInlinedStringNode}s and the accesses to the String.value field.
 */
public final class InlinedStringLoweringPhase extends BasePhase<CoreProviders> {

    /**
     * Because this is a constant true, the CommitAllocation stamp scan in checkNoStringValueStamps
     * runs whenever assertions are enabled.
     */
    private static final boolean verifyStamps = true;
    private static final boolean verifyStores = true;

    /**
     * Allowed usages of loads of the String.value field.
     */
    private static final Set<Class<? extends Node>> allowedLoadUsages = new HashSet<>(Arrays.asList(
                    FrameState.class,

                    LoadIndexedNode.class,

                    ArrayLengthNode.class,

                    IsNullNode.class,

                    InlinedArrayEqualsNode.class,
                    InlinedArrayRegionEqualsNode.class,
                    InlinedArrayIndexOfNode.class,
                    InlinedArrayCompareToNode.class,

                    InlinedArrayCopyNode.class,
                    FullInfopointNode.class));

    /**
     * findTempArray matches these by exact class through getClass(), so a subclass of one of these
     * node types disqualifies an array from being treated as temporary.
     */
    private static final Set<Class<? extends Node>> allowedTempArrayUsages = new HashSet<>(Arrays.asList(
                    FrameState.class,
                    StoreFieldNode.class,
                    StoreIndexedNode.class,
                    ArrayCopyWithExceptionNode.class));

    /**
     * Applied only to the nodes that merge unification touched, never to the whole graph.
     */
    private final CanonicalizerPhase canonicalizer;

    public InlinedStringLoweringPhase(CanonicalizerPhase phase) {
        this.canonicalizer = phase;
    }

    /**
     * Returning false opts this phase out of the contract check that BasePhase performs.
     */
    @Override
    public boolean checkContract() {
        return false;
    }

    /**
     * The steps must run in this order. Null-check branches and merges are simplified first, then
     * allocations and stores are lowered, and loads are rewritten last. replaceStringValueUsages
     * asserts that no StoreField on String.value remains by the time it runs.
     */
    @Override
    protected void run(StructuredGraph graph, CoreProviders providers) {
        // Wrapped in assert so that the graph scan costs nothing when assertions are disabled; the
        // method always returns true.
        assert checkNoStringValueStamps(graph);
        lowerStrings(graph, providers);
        lowerInlinedStrings(graph, providers);
        rewriteStringFieldLoads(graph, providers);
        assert checkStringFieldsRemoved(graph);
    }

    /**
     * Scans every virtual object held by a CommitAllocationNode and requires that none already has
     * the stamp this phase gives to the PiNodes and phis it creates.
     */
    private static boolean checkNoStringValueStamps(StructuredGraph graph) {
        assert DebugOptions.useStringInlining();
        if (verifyStamps) {
            Stamp stringValueType = stringValueStamp();

            /*
             * No virtual object may carry the String.value stamp yet.
             */
            assert graph.getNodes().filter(CommitAllocationNode.class).stream().flatMap(node -> node.getVirtualObjects().stream()).noneMatch(virt -> virt.stamp(NodeView.DEFAULT).equals(stringValueType));
        }
        return true;
    }

    /**
     * Postcondition check that always returns true so it can sit inside an assert. The HostedField
     * casts assume the field of every access node is a hosted field.
     */
    private static boolean checkStringFieldsRemoved(StructuredGraph graph) {
        StringInliningHelper helper = StringInliningHelper.singleton();
        assert graph.getNodes().filter(NewInlinedStringNode.class).isEmpty(): "Expected all NewInlinedStringInstanceNodes to have been removed";
        assert graph.getNodes().filter(AccessFieldNode.class).filter(f -> helper.isStringValueField((HostedField) f.field())).isEmpty(): "Expected all AccessFieldNodes on String.value to have been removed";
        return true;
    }

    private void lowerStrings(StructuredGraph graph, CoreProviders providers) {
        /*
         * Remove null checks on the String.value field.
         */
        removeNullCheckedBranches(graph);
        // Merge unification works on the graph as it stands after the null branches are gone, so
        // it sees fewer splits.
        unifyMergeNodes(graph, providers);
    }

    private void unifyMergeNodes(StructuredGraph graph, CoreProviders providers) {
        /*
         * Only needed when a string is initialized by more than one String.value store.
         */
        boolean needsMerging = graph.getNodes().filter(NewInlinedStringNode.class).stream()
                        .anyMatch(node -> valueStoresOf(node).count() > 1);

        // Counting value stores per allocation lets a graph in which every string has at most one
        // store skip the walk over all merges. For example, two stores into the same
        // NewInlinedStringNode in separate branches trigger it.
        if (needsMerging) {
            EconomicSetNodeEventListener listener = new EconomicSetNodeEventListener();
            // The listener records each node that unification adds or changes, so the
            // canonicalizer below revisits only those nodes.
            try (Graph.NodeEventScope ignored = graph.trackNodeEvents(listener)) {
                for (MergeNode merge : graph.getNodes(MergeNode.TYPE)) {
                    com.oracle.graal.enterprise.merge.MergeUnifier.unify(merge);
                }
            }
            if (!listener.getNodes().isEmpty()) {
                canonicalizer.applyIncremental(graph, providers, listener.getNodes(), null, false);
            }
        }
    }

    /**
     * Treats every String.value load as non-null. Each IfNode that tests such a load with
     * IsNullNode loses its null branch, and control always continues on the false successor. The
     * Ifs are first collected into a list because killing control flow mutates the node sets that
     * the stream is reading.
     */
    private static void removeNullCheckedBranches(StructuredGraph graph) {
        StringInliningHelper helper = StringInliningHelper.singleton();
        for (IfNode ifNode : graph.getNodes().filter(LoadFieldNode.class).stream()
                        .filter(l -> helper.isStringValueField((HostedField) l.field()))
                        .flatMap(l -> l.usages().filter(IsNullNode.class).stream())
                        .flatMap(isNull -> isNull.usages().filter(IfNode.class).stream())
                        .collect(Collectors.toList())) {
            // The null branch is removed before the If itself is replaced by its false successor,
            // so no dangling successor remains.
            GraphUtil.killCFG(ifNode.trueSuccessor());
            graph.removeSplit(ifNode, ifNode.falseSuccessor());
        }
    }

    /**
     * For each string allocation, creates one hybrid instance per String.value store and redirects
     * the string's usages to it. When there are several stores, the usages are redirected through
     * phis at the merges. After that, the String.value stores still left in the graph are lowered
     * into copies.
     */
    private static void lowerInlinedStrings(StructuredGraph graph, CoreProviders providers) {
        for (NewInlinedStringNode stringNode: graph.getNodes().filter(NewInlinedStringNode.class)) {

            /*
             * Gather the StoreField nodes before replacing at usages.
             */
            List<StoreFieldNode> valueStores = valueStoresOf(stringNode).snapshot();

            /*
             * Frame state usages of the string are cleared.
             */
            stringNode.replaceAtUsages(null, FrameState.class::isInstance);
            // With no store, the string never receives a value, so it must have no real usages and
            // is simply removed.
            if (valueStores.isEmpty()) {
                GraalError.guarantee(stringNode.hasNoUsages(), "Expected a never-initialized String to be unused.");
                graph.removeFixed(stringNode);
            } else {
                StringInliningHelper helper = StringInliningHelper.singleton();
                ResolvedJavaType stringType = stringNode.getInstanceType();
                // The elemental type of the field type, for example byte for a byte[] value field,
                // gives the element type of the hybrid instance's array part.
                ResolvedJavaType valueType = helper.getStringValueField().getType().getElementalType();

                int numStores = valueStores.size();
                // These two arrays are indexed by store. dominatingNodes[i] is the fixed node from
                // which the walk replaces the string with newArrays[i] along that store's branch.
                SubstrateNewHybridInstanceNode[] newArrays = new SubstrateNewHybridInstanceNode[numStores];
                FixedNode[] dominatingNodes = new FixedNode[numStores];

                for (int i = 0; i < numStores; i++) {
                    StoreFieldNode valueStore = valueStores.get(i);
                    // The length comes from the stored array; maybeAddOrUnique may return an
                    // existing or folded node, for example a constant when the array length is
                    // known.
                    ValueNode length = (ValueNode) graph.maybeAddOrUnique(ArrayLengthNode.create(valueStore.value(), providers.getConstantReflection()));
                    SubstrateNewHybridInstanceNode newArray = graph.add(new SubstrateNewHybridInstanceNode(stringType, valueType, length));
                    newArrays[i] = newArray;

                    // A temporary array that is only filled and then stored is replaced in place
                    // by the hybrid instance. Otherwise a new instance is inserted, and the store
                    // is kept to be lowered into a copy further down.
                    NewArrayNode tempArray = findTempArray(valueStore);
                    if (tempArray != null) {
                        /*
                         * The temporary array is replaced by the new instance in place.
                         */
                        dominatingNodes[i] = valueStore.next();
                        tempArray.replaceAtUsages(null, FrameState.class::isInstance);
                        // Element stores into the temporary array now write into the instance's
                        // inline elements.
                        for (StoreIndexedNode storeIndexedNode : tempArray.usages().filter(StoreIndexedNode.class).snapshot()) {
                            storeIndexedNode.setArray(newArray);
                        }
                        // Replacing an earlier copy kills its exception path, which can delete
                        // other nodes in this snapshot, so dead copies are skipped.
                        for (ArrayCopyWithExceptionNode acp : tempArray.usages().filter(ArrayCopyWithExceptionNode.class).snapshot()) {
                            if (acp.isAlive()) {
                                replaceArrayCopy(acp, tempArray, newArray, graph);
                            }
                        }
                        // The store is removed because the instance now holds the data itself; no
                        // copy is needed.
                        graph.replaceFixedWithFixed(tempArray, newArray);
                        graph.removeFixed(valueStore);
                    } else {
                        // The walk starts at the allocation, which sits before the store. The
                        // store stays in the graph, its object is redirected to the new instance
                        // below, and the loop after the allocations lowers it into a copy.
                        dominatingNodes[i] = newArray;
                        graph.addBeforeFixed(valueStore, newArray);
                        // Places the length node before the allocation only if it is a fixed node
                        // with no successor yet; constants and floating nodes need no position.
                        addBeforeIfUnattached(newArray, length, graph);
                        addBeforeIfUnattached(valueStore, length, graph);
                    }
                    assert dominatingNodes[i] != null;
                }

                // A single store means every usage of the string can take that one allocation
                // directly.
                if (numStores == 1) {
                    stringNode.replaceAtUsages(newArrays[0]);
                    graph.removeFixed(stringNode);
                    continue;
                }

                // Each store's branch is walked to its end, and the string's inputs along the way
                // become that branch's allocation. A branch that ends in a sink such as a return
                // contributes no end to merge.
                List<EndValue> endValues = new ArrayList<>(numStores);
                for (int i = 0; i < numStores; i++) {
                    AbstractEndNode end = replaceInputsUntilEnd(dominatingNodes[i], stringNode, newArrays[i]);
                    if (end != null) {
                        endValues.add(new EndValue(newArrays[i], end));
                    }
                }

                // If every usage lay inside those straight-line branches, nothing remains to
                // merge.
                if (stringNode.hasNoUsages()) {
                    graph.removeFixed(stringNode);
                    continue;
                }
                // A null result means existing phis were filled in place instead of a new value
                // being created.
                ValueNode mergeOrValue = mergeStringAllocations(endValues, stringNode, graph);
                if (mergeOrValue != null) {
                    stringNode.replaceAtUsages(mergeOrValue);
                } else {
                    GraalError.guarantee(stringNode.hasNoUsages(), "Expected all usages to have been replaced.");
                }
                graph.removeFixed(stringNode);
            }
        }

        // Lower the remaining String.value stores.
        StringInliningHelper helper = StringInliningHelper.singleton();
        // Covers the stores kept on the non-temporary path, where the object is now the hybrid
        // instance or phi, and any other String.value store in the graph. Each one becomes a copy
        // into the object's inline elements.
        for (StoreFieldNode store : graph.getNodes().filter(StoreFieldNode.class)) {
            if (helper.isStringValueField((HostedField) store.field())) {
                lowerStoreOfValueField(store, graph, providers);
            }
        }

    }

    /**
     * Joins the string allocations that flow into merges with phis until a single merge remains.
     */
    private static ValueNode mergeStringAllocations(List<EndValue> endValues, NewInlinedStringNode irregularAllocation, StructuredGraph graph) {
        // Groups ends by their merge and repeatedly resolves merges whose predecessors all carry
        // an allocation. Example: M1 has ends with allocations a and b, and M2 has an end with c.
        // The first pass makes phi p over a and b at M1, walks from M1 to its end E into M2, adds
        // (p, E) to M2 and drops M1. The next pass sees one merge left and resolves M2 with c and
        // p.
        Map<AbstractMergeNode, List<EndValue>> mergesValueMap = endValues.stream().collect(Collectors.groupingBy(r -> r.getEnd().merge()));
        boolean modified;
        do {
            modified = false;
            // The loop body adds to and removes from mergesValueMap, so iteration runs over a copy
            // to avoid concurrent modification.
            Map<AbstractMergeNode, List<EndValue>> copy = new HashMap<>(mergesValueMap.size());
            copy.putAll(mergesValueMap);
            for (Map.Entry<AbstractMergeNode, List<EndValue>> entry : copy.entrySet()) {
                AbstractMergeNode merge = entry.getKey();
                List<EndValue> values = entry.getValue();

                // Uses the live map size, so a merge removed earlier in this pass counts. The last
                // remaining merge is the final join, and it is resolved even if createValuePhi's
                // completeness assertion must then hold.
                if (mergesValueMap.size() == 1) {
                    return resolvePhiOrCreate(merge, values, irregularAllocation, graph);
                } else if (values.size() == merge.phiPredecessorCount()) {
                    /*
                     * All predecessors of this merge allocate, so a phi is created for it.
                     */
                    ValueNode mergeValue = createValuePhi(merge, values, graph);
                    // The phi replaces the string between this merge and the next end, just as an
                    // allocation does in its branch.
                    AbstractEndNode mergeEnd = replaceInputsUntilEnd(merge.next(), irregularAllocation, mergeValue);
                    // The phi flows on to the next merge.
                    if (mergeEnd != null) {
                        mergesValueMap.computeIfAbsent(mergeEnd.merge(), k -> new ArrayList<>()).add(new EndValue(mergeValue, mergeEnd));
                    }
                    mergesValueMap.remove(merge);
                    modified = true;
                }
            }
        } while (modified);
        // Reached only when a full pass resolved no merge while more than one merge is still
        // pending.
        throw GraalError.shouldNotReachHere("No progress was made. " +
                        "These merge nodes could not be unified: " + mergesValueMap.keySet() +
                        ". The current state is " + mergesValueMap);

    }

    /**
     * There are two possibilities here.
     *
     * 1. A phinode already existed and we saw the merged newInstance.
     *
     * 2. The phi does not exist and we need to create it.
     */
    private static PhiNode resolvePhiOrCreate(AbstractMergeNode merge, List<EndValue> values, NewInlinedStringNode irregularAllocation, StructuredGraph graph) {
        // Collects the phis at this merge that already take the string as an input; the Set
        // removes duplicate usages. Without such phis a new phi is created. Otherwise each phi's
        // inputs at the known ends are overwritten, and null tells the caller that no value is
        // left to substitute.
        Set<PhiNode> currentStringPhi = new HashSet<>();
        irregularAllocation.usages().filter(PhiNode.class).filter(phi -> phi.merge() == merge).snapshotTo(currentStringPhi);
        if (currentStringPhi.isEmpty()) {
            return createValuePhi(merge, values, graph);
        }
        for (PhiNode oldPhi : currentStringPhi) {
            fillPhiValues(oldPhi, merge, values);
        }
        // After filling, every usage of the string must have been inside those phis.
        assert irregularAllocation.hasNoUsages() : "Expected all usages to be in existing PhiNodes. " + irregularAllocation.usages();
        return null;
    }

    /**
     * Each input is placed at the phi index of its end, so the order of the list does not matter.
     * For example, an end at index 1 fills inputs[1] even if it appears first. graph.unique may
     * return an equivalent phi that already exists.
     */
    private static ValuePhiNode createValuePhi(AbstractMergeNode merge, List<EndValue> values, StructuredGraph graph) {
        assert merge.phiPredecessorCount() == values.size() : "Not all branches allocate in the merge";
        ValueNode[] inputs = new ValueNode[values.size()];
        for (EndValue value : values) {
            int phiIndex = merge.phiPredecessorIndex(value.getEnd());
            assert phiIndex >= 0 : "Disjoint merges: " + merge + " and " + value.getEnd().merge() + " for end " + value.getEnd();
            inputs[phiIndex] = value.getValue();
        }
        return (ValuePhiNode) graph.unique(new ValuePhiNode(stringValueStamp(), merge, inputs));
    }

    /**
     * Only indices of the supplied ends are written; any other inputs of the existing phi keep
     * their values.
     */
    private static void fillPhiValues(PhiNode oldPhi, AbstractMergeNode merge, List<EndValue> values) {
        for (EndValue value : values) {
            int phiIndex = merge.phiPredecessorIndex(value.getEnd());
            assert phiIndex >= 0 : "Disjoint merges: " + merge + " and " + value.getEnd().merge() + " for end " + value.getEnd();
            oldPhi.setValueAt(phiIndex, value.getValue());
        }
    }

    /**
     * Wrapper class to help building merges or phinodes. Value flows into end.
     */
    private static class EndValue {
        /**
         * The allocation or phi that reaches end; end.merge() is the merge the value flows into.
         */
        final ValueNode value;
        final AbstractEndNode end;

        EndValue(ValueNode value, AbstractEndNode end) {
            this.value = value;
            this.end = end;
        }

        public ValueNode getValue() {
            return value;
        }

        public AbstractEndNode getEnd() {
            return end;
        }
    }

    /**
     * Returns the temporary array stored by the given store, if it is stored only once and has no
     * other kinds of usages.
     */
    private static NewArrayNode findTempArray(StoreFieldNode store) {
        // Only an array allocated right here can be replaced in place by the hybrid instance.
        if (!(store.value() instanceof NewArrayNode)) {
            return null;
        }
        NewArrayNode newArray = (NewArrayNode) store.value();
        // The array must be stored exactly once, and every usage must be of an allowed kind. A
        // second store of the same array, for example into another string, therefore disqualifies
        // it.
        return newArray.usages().filter(StoreFieldNode.class).count() == 1 && newArray.usages().stream().allMatch(n -> allowedTempArrayUsages.contains(n.getClass())) ? newArray : null;
    }

    /**
     * Replaces all String.value loads and then unifies the stamps of the affected phis.
     */
    private static void rewriteStringFieldLoads(StructuredGraph graph, CoreProviders providers) {
        // Phi stamps are unified only after every load has been rewritten. A phi fed by several
        // loads would otherwise see both old array inputs and new PiNode inputs, and unifyPhiStamp
        // throws on mixed stamps.
        StringInliningHelper helper = StringInliningHelper.singleton();
        Set<PhiNode> phisWithModifiedStamps = new HashSet<>();
        for (LoadFieldNode loadField : graph.getNodes().filter(LoadFieldNode.class)) {
            if (helper.isStringValueField((HostedField) loadField.field())) {
                phisWithModifiedStamps.addAll(replaceStringValueUsages(loadField, graph, providers));
            }
        }
        phisWithModifiedStamps.forEach(InlinedStringLoweringPhase::unifyPhiStamp);
    }

    /**
     * Replaces one String.value load by a PiNode that views the string object with the inlined
     * value stamp. Usages that need a standalone array, such as call arguments, committed
     * allocations, field stores and returns, get a fresh copy instead. The phis whose inputs
     * changed are returned.
     */
    private static Set<PhiNode> replaceStringValueUsages(LoadFieldNode loadField, final StructuredGraph graph, CoreProviders providers) {
        final Stamp valueStamp = stringValueStamp();
        Function<ValueNode, ValueNode> updateUsage;
        ValueNode loadObject = loadField.object();

        // maybeAddOrUnique may return an equivalent PiNode that already exists, so several loads
        // from one string can share a replacement.
        ValueNode replacement = (ValueNode) graph.maybeAddOrUnique(PiNode.create(loadObject, valueStamp));
        /*
         * Usages of replaced PiNodes are added to the worklist as well.
         */
        NodeWorkList worklist = graph.createNodeWorkList();
        worklist.addAll(loadField.usages());
        // Two-operand intrinsics may have only one operand that is the load; this maps the load to
        // its replacement and leaves the other operand unchanged.
        updateUsage = u -> u == loadField ? replacement : u;

        StringInliningHelper helper = StringInliningHelper.singleton();
        /* Phis whose inputs changed; their stamps are unified afterwards */
        Set<PhiNode> phis = new HashSet<>();
        for (Node node : worklist) {
            // The PiNode's usages are queued before it is deleted, so consumers reached through a
            // cast of the load are rewritten too.
            if (node instanceof PiNode) {
                worklist.addAll(node.usages());
                node.replaceAndDelete(replacement);
            } else if (node instanceof PhiNode) {
                // Only the phi's input is swapped here; its stamp is fixed after all loads are
                // processed.
                node.replaceAllInputs(loadField, replacement);
                phis.add((PhiNode) node);
            } else if (node instanceof CallTargetNode) {
                CallTargetNode callTarget = (CallTargetNode) node;
                FixedNode fixedNode = (FixedNode) callTarget.invoke();
                lowerArrayFieldLoad(callTarget, fixedNode, loadField, graph, providers);
            } else if (node instanceof CommitAllocationNode) {
                CommitAllocationNode commitNode = (CommitAllocationNode) node;
                lowerArrayFieldLoad(commitNode, commitNode, loadField, graph, providers);
            } else if (node instanceof StoreFieldNode) {
                StoreFieldNode storeField = (StoreFieldNode) node;
                // lowerInlinedStrings already lowered every String.value store, so this store must
                // target a different field that receives the array value.
                assert !helper.isStringValueField((HostedField) storeField.field()) : "Expected all StoreField#String.value to have been removed at this point";
                lowerArrayFieldLoad(storeField, storeField, loadField, graph, providers);
            } else if (node instanceof ReturnNode) {
                ReturnNode retNode = (ReturnNode) node;
                lowerArrayFieldLoad(retNode, retNode, loadField, graph, providers);
            } else if (node instanceof ArrayCopy && !(node instanceof InlinedArrayCopyNode)) {
                replaceArrayCopy((ArrayCopy) node, loadField, replacement, graph);
            } else if (node instanceof RawLoadNode) {
                RawLoadNode rawLoad = (RawLoadNode) node;
                assert loadField == rawLoad.object() : "Expected RawLoadNode object to be " + loadField + ", but the object is " + rawLoad.object();
                // The raw offset was relative to the old array's base. It is shifted onto the new
                // base. For example, an old base of 16 and a new base of 24 add 8.
                int newBase = ArrayBaseOffsets.getArrayBaseOffset(providers.getMetaAccess(), valueStamp);
                // The old base is taken from the load's own stamp, which is the ordinary array
                // type.
                int oldBase = ArrayBaseOffsets.getArrayBaseOffset(providers.getMetaAccess(), loadField.stamp(NodeView.DEFAULT));
                // Rebase the offset onto the inlined value.
                ValueNode newOffset = (ValueNode) graph.maybeAddOrUnique(AddNode.create(rawLoad.offset(), ConstantNode.forInt(newBase - oldBase), NodeView.DEFAULT));

                // Same access kind and location as before; only the object and the offset change.
                RawLoadNode newLoad = graph.add(new RawLoadNode(replacement, newOffset, rawLoad.accessKind(), rawLoad.getLocationIdentity(), rawLoad.isLocationForced()));

                graph.replaceFixedWithFixed(rawLoad, newLoad);
            } else if (node instanceof ArrayEqualsNode) {
                ArrayEqualsNode arrayEquals = (ArrayEqualsNode) node;
                // Lengths and kinds are passed through unchanged; only the operand that was the
                // load is redirected to the string.
                InlinedArrayEqualsNode inlinedArrayEqualsNode = graph.add(new InlinedArrayEqualsNode(updateUsage.apply(arrayEquals.getArray1()), updateUsage.apply(arrayEquals.getArray2()),
                                arrayEquals.getLength(), arrayEquals.getKind()));
                graph.replaceFixedWithFixed(arrayEquals, inlinedArrayEqualsNode);
            } else if (node instanceof ArrayRegionEqualsNode) {
                ArrayRegionEqualsNode arrayRegionEquals = (ArrayRegionEqualsNode) node;
                InlinedArrayRegionEqualsNode inlinedArrayRegionEquals = graph.add(new InlinedArrayRegionEqualsNode(
                                updateUsage.apply(arrayRegionEquals.getArray1()), updateUsage.apply(arrayRegionEquals.getArray2()),
                                arrayRegionEquals.getLength(), arrayRegionEquals.getKind1(), arrayRegionEquals.getKind2()));
                graph.replaceFixedWithFixed(arrayRegionEquals, inlinedArrayRegionEquals);
            } else if (node instanceof ArrayCompareToNode) {
                ArrayCompareToNode arrayCompareTo = (ArrayCompareToNode) node;
                InlinedArrayCompareToNode inlinedArrayCompareToNode = graph.add(new InlinedArrayCompareToNode(
                                updateUsage.apply(arrayCompareTo.getArray1()), updateUsage.apply(arrayCompareTo.getArray2()),
                                arrayCompareTo.getLength1(), arrayCompareTo.getLength2(),
                                arrayCompareTo.getKind1(), arrayCompareTo.getKind2()));
                graph.replaceFixedWithFixed(arrayCompareTo, inlinedArrayCompareToNode);
            } else if (node instanceof AMD64ArrayIndexOfDispatchNode) {
                AMD64ArrayIndexOfDispatchNode currentArrayIndexOf = (AMD64ArrayIndexOfDispatchNode) node;
                // Kinds, search values, the length and the start index are kept; only the array
                // pointer is redirected.
                InlinedArrayIndexOfNode inlinedArrayIndexOfNode = graph.add(new InlinedArrayIndexOfNode(
                                currentArrayIndexOf.getArrayKind(), currentArrayIndexOf.getValueKind(), currentArrayIndexOf.isFindTwoConsecutive(),
                                updateUsage.apply(currentArrayIndexOf.getArrayPointer()), currentArrayIndexOf.getArrayLength(),
                                currentArrayIndexOf.getFromIndex(), currentArrayIndexOf.getSearchValues().toArray(new ValueNode[]{})));
                graph.replaceFixedWithFixed(currentArrayIndexOf, inlinedArrayIndexOfNode);
            } else if (node instanceof IndexAddressNode) {
                IndexAddressNode indexAddressNode = (IndexAddressNode) node;
                // IndexAddressNode is floating, so the new node is interned with unique instead of
                // being placed in control flow.
                InlinedIndexAddressNode inlinedIndexAddressNode = (InlinedIndexAddressNode) graph.unique(new InlinedIndexAddressNode(updateUsage.apply(indexAddressNode.getArray()),
                                indexAddressNode.getIndex(), indexAddressNode.getArrayKind(), indexAddressNode.getElementKind()));
                indexAddressNode.replaceAndDelete(inlinedIndexAddressNode);
            } else if (!allowedLoadUsages.contains(node.getClass())) {
                VMError.shouldNotReachHere("Did not expect to see a usage of " + loadField + " in node " + node);
            }
        }
        // Remaining usages, such as LoadIndexed, ArrayLength, IsNull, the new inlined nodes and
        // frame states, take the PiNode directly. The load is then unused and is removed.
        loadField.replaceAtUsages(replacement);
        graph.removeFixed(loadField);
        return phis;
    }

    /**
     * Materializes a standalone array for a consumer that needs one. The array's length is taken
     * from the string instance, the whole range starting at index 0 is copied, and the consumer's
     * load input is rewired to the new array. Insertion order yields length (if fixed and
     * unattached), then newArray, then the copy, then the consumer.
     */
    private static void lowerArrayFieldLoad(ValueNode node, FixedNode fixedNode, LoadFieldNode loadField, final StructuredGraph graph, CoreProviders providers) {
        ResolvedJavaType valueType = (ResolvedJavaType) loadField.field().getType().getElementalType();
        JavaKind valueKind = valueType.getJavaKind();
        ValueNode instance = loadField.object();
        ValueNode length = (ValueNode) graph.maybeAddOrUnique(ArrayLengthNode.create(instance, providers.getConstantReflection()));
        // Passing false for fillContents skips zero-filling, since the copy overwrites every
        // element.
        NewArrayNode newArray = graph.add(new NewArrayNode(valueType, length, false));
        ConstantNode startIndex = (ConstantNode) graph.unique(ConstantNode.forInt(0));
        InlinedArrayCopyNode arrayCopy = graph.add(new InlinedArrayCopyNode(instance, startIndex, newArray, startIndex, length, valueKind));
        // The copy carries no frame states.
        arrayCopy.setStateDuring(null);
        arrayCopy.setStateAfter(null);
        graph.addBeforeFixed(fixedNode, arrayCopy);
        graph.addBeforeFixed(arrayCopy, newArray);
        addBeforeIfUnattached(newArray, length, graph);
        node.replaceAllInputs(loadField, newArray);
    }

    /**
     * Recreates a generic copy as an InlinedArrayCopyNode with the same operands and frame states,
     * then substitutes previous with replacement, whether previous is the source or the
     * destination. It is used both for temporary arrays and for String.value loads.
     */
    private static void replaceArrayCopy(ArrayCopy oldArrayCopy, ValueNode previous, ValueNode replacement, final StructuredGraph graph) {
        InlinedArrayCopyNode newArrayCopy = graph.add(new InlinedArrayCopyNode(oldArrayCopy.getSource(), oldArrayCopy.getSourcePosition(), oldArrayCopy.getDestination(),
                        oldArrayCopy.getDestinationPosition(), oldArrayCopy.getLength(),
                        oldArrayCopy.getElementKind()));
        newArrayCopy.setStateDuring(oldArrayCopy.stateDuring());
        newArrayCopy.setStateAfter(oldArrayCopy.stateAfter());
        newArrayCopy.replaceAllInputs(previous, replacement);
        replaceArrayCopyWith(oldArrayCopy, newArrayCopy, graph);
    }

    private static void lowerStoreOfValueField(StoreFieldNode store, StructuredGraph graph, CoreProviders providers) {
        // The copy length is the length of the array being stored.
        ValueNode length = (ValueNode) graph.maybeAddOrUnique(ArrayLengthNode.create(store.value(), providers.getConstantReflection()));
        lowerStringValueStore(store, length, graph);
    }

    /**
     * Lowers a String.value store into a copy from the stored array into the store's object
     * starting at index 0. The variable named arrayLength holds that object, which is the copy's
     * destination.
     */
    private static void lowerStringValueStore(StoreFieldNode store, ValueNode length, StructuredGraph graph) {
        ResolvedJavaType valueType = (ResolvedJavaType) store.field().getType().getComponentType();
        JavaKind valueKind = valueType.getJavaKind();
        /*
         * If the stored array is a temporary NewArrayNode that is filled by an ArrayCopy, the store
         * copies directly from the source of that ArrayCopy and the temporary array is removed.
         */
        ValueNode tmpLength = length;
        ValueNode tmpArray = store.value();
        ValueNode arrayLength = store.object();
        ConstantNode startIndex = (ConstantNode) graph.unique(ConstantNode.forInt(0));
        ValueNode srcPos = startIndex;

        if (tmpArray instanceof NewArrayNode) {
            NodeIterable<Node> tmpUsages = tmpArray.usages().filter(NodePredicates.isNotA(FrameState.class));
            // Two non-frame-state usages are expected: the String.value store and the copy that
            // fills the array. For example, arraycopy(src, 5, tmp, 0, n) followed by the store
            // becomes one inline copy of n elements from src at index 5.
            if (tmpUsages.count() == 2) {
                Iterator<Node> iter = tmpUsages.iterator();
                Node n = iter.next();
                n = n != tmpArray ? n : iter.next();
                // Only a copy that writes into the temporary array qualifies; any other usage
                // keeps the plain copy from the temporary array.
                if (n instanceof ArrayCopy && ((ArrayCopy) n).getDestination() == tmpArray) {
                    ArrayCopy tempArrayCopy = (ArrayCopy) n;
                    NewArrayNode oldArrayNode = (NewArrayNode) tmpArray;
                    System.out.println("Copy collapsing optimization for tmp array " + oldArrayNode + " in " + graph.method().format("%H.%n(%p)"));
                    tmpArray = tempArrayCopy.getSource();
                    srcPos = tempArrayCopy.getSourcePosition();
                    tmpLength = tempArrayCopy.getLength();
                    removeArrayCopy(tempArrayCopy, graph);
                    // Clearing all remaining usages, including the store's value input and frame
                    // states, lets the temporary array be removed.
                    oldArrayNode.replaceAtUsages(null);
                    graph.removeFixed(oldArrayNode);
                }
            }
        }
        // With the collapse, the source, source position and length come from the removed copy;
        // otherwise the whole stored array is copied starting at index 0.
        InlinedArrayCopyNode arrayCopy = graph.add(new InlinedArrayCopyNode(tmpArray, srcPos, arrayLength, startIndex, tmpLength, valueKind));
        arrayCopy.setStateDuring(null);
        arrayCopy.setStateAfter(null);
        // Anything that used the store now uses the string object, so the store can be replaced by
        // the copy.
        store.replaceAtUsages(store.object());
        graph.replaceFixedWithFixed(store, arrayCopy);
        // The length may be a freshly created fixed ArrayLengthNode that is not yet in control
        // flow; it is placed before the copy that reads it.
        addBeforeIfUnattached(arrayCopy, tmpLength, graph);
    }

    /**
     * Follows the fixed nodes until the {@link AbstractEndNode} is reached. During the process,
     * replaces each input of the visited nodes. Returns the {@link AbstractEndNode}, or null if the
     * branch ends in a {@link ControlSinkNode}.
     */
    private static AbstractEndNode replaceInputsUntilEnd(FixedNode start, Node original, Node replacement) {
        // Only straight-line code is walked. Any other control split before an end or sink, such
        // as an If, raises an error. Only inputs of fixed nodes are rewritten; floating usages are
        // not visited.
        FixedNode cur = start;
        while (cur instanceof FixedWithNextNode) {
            cur.replaceAllInputs(original, replacement);
            cur = ((FixedWithNextNode) cur).next();
        }
        if (cur instanceof AbstractEndNode) {
            return (AbstractEndNode) cur;
        } else if (cur instanceof ControlSinkNode) {
            cur.replaceAllInputs(original, replacement);
        } else {
            throw VMError.shouldNotReachHere("Unexpected final branch node: " + cur);
        }
        return null;
    }

    /**
     * A phi whose inputs all carry one stamp, such as the PiNodes made with stringValueStamp,
     * takes that stamp. Two or more distinct input stamps are an error.
     */
    private static void unifyPhiStamp(PhiNode phi) {
        Set<Stamp> inputStamps = phi.values().stream().map(n -> n.stamp(NodeView.DEFAULT)).collect(Collectors.toSet());
        if (inputStamps.size() == 1) {
            phi.setStamp(inputStamps.iterator().next());
        } else {
            throw GraalError.shouldNotReachHere(phi + " has mixed input types: " + inputStamps);
        }
    }

    /**
     * Returns the String.value stores into the given string.
     */
    private static FilteredNodeIterable<StoreFieldNode> valueStoresOf(NewInlinedStringNode newNode) {
        // Returns a lazy iterable over the string's usages; callers either count it or snapshot it
        // before changing the graph.
        StringInliningHelper helper = StringInliningHelper.singleton();
        return newNode.usages().filter(StoreFieldNode.class).filter(store -> helper.isStringValueField((HostedField) store.field()));
    }

    /**
     * A plain fixed copy is just unlinked. A copy with an exception edge has that edge's control
     * flow killed and is replaced by its normal successor.
     */
    private static void removeArrayCopy(ArrayCopy oldCopy, final StructuredGraph graph) {
        if (oldCopy instanceof FixedWithNextNode) {
            graph.removeFixed((FixedWithNextNode) oldCopy);
        } else if (oldCopy instanceof WithExceptionNode) {
            WithExceptionNode withExceptionNode = (WithExceptionNode) oldCopy;
            GraphUtil.killCFG(withExceptionNode.exceptionEdge());
            graph.removeSplit(withExceptionNode, withExceptionNode.next());

        } else {
            throw GraalError.shouldNotReachHere("unexpected node " + oldCopy);
        }
    }

    /**
     * Like removeArrayCopy, but the new copy takes the old one's place. For the exception variant,
     * the exception path is killed first and the split is replaced by the new node followed by the
     * old normal successor.
     */
    private static void replaceArrayCopyWith(ArrayCopy oldArrayCopy, FixedWithNextNode arrayCopy, final StructuredGraph graph) {
        if (oldArrayCopy instanceof FixedWithNextNode) {
            graph.replaceFixedWithFixed((FixedWithNextNode) oldArrayCopy, arrayCopy);
        } else if (oldArrayCopy instanceof ArrayCopyWithExceptionNode) {
            ArrayCopyWithExceptionNode withException = (ArrayCopyWithExceptionNode) oldArrayCopy;
            GraphUtil.killCFG(withException.exceptionEdge());
            graph.replaceSplitWithFixed(withException, arrayCopy, withException.next());
        } else {
            throw VMError.shouldNotReachHere("Did not expect the array copy node " + oldArrayCopy);
        }
    }

    /**
     * Adds newNode before the given node if it is a fixed node that is not yet part of the control
     * flow.
     */
    private static void addBeforeIfUnattached(FixedNode before, ValueNode newNode, final StructuredGraph graph) {
        // Only a FixedWithNextNode whose next is null counts as unattached. Floating nodes,
        // constants and nodes already in control flow are left where they are.
        if (newNode instanceof FixedWithNextNode) {
            FixedWithNextNode newFixed = (FixedWithNextNode) newNode;
            if (newFixed.next() == null) {
                graph.addBeforeFixed(before, newFixed);
            }
        }
    }

    /**
     * Non-null trusted stamp of the inlined value type.
     */
    private static Stamp stringValueStamp() {
        // The non-null object stamp of the helper's inlined value type. Every PiNode and phi this
        // phase creates uses it, so the stamp comparisons in unifyPhiStamp and
        // checkNoStringValueStamps see equal stamps.
        return StampFactory.forDeclaredType(null, StringInliningHelper.singleton().getInlinedValueType(), true).getTrustedStamp();
    }
}
