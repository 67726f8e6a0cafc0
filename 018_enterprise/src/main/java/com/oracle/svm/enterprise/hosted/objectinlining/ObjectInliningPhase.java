package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.ArrayList;
import java.util.List;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaField;

import jdk.graal.compiler.core.common.calc.CanonicalCondition;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.BeginNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.EndNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.FixedWithNextNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.IfNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.MergeNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.ValuePhiNode;
import jdk.graal.compiler.nodes.calc.CompareNode;
import jdk.graal.compiler.nodes.calc.IsNullNode;
import jdk.graal.compiler.nodes.java.AccessFieldNode;
import jdk.graal.compiler.nodes.java.LoadFieldNode;
import jdk.graal.compiler.nodes.java.NewInstanceNode;
import jdk.graal.compiler.nodes.java.StoreFieldNode;
import jdk.graal.compiler.nodes.util.GraphUtil;
import jdk.graal.compiler.phases.Phase;

/**
 * Compiler phase that rewrites every read or write of an inlined field into explicit control flow.
 * Each access becomes a two-way branch that reads or writes the subfields flattened into the
 * container, and keeps the field's state marker consistent.
 */
public class ObjectInliningPhase extends Phase {
    /** Tag values for the state field of an inlined object. */
    private static byte nullTag = 0;
    /**
     * The null tag is 0, the default byte value. A freshly allocated container therefore has a
     * state field that already reads as "null" until a non-null value is stored.
     */
    private static byte nonNullTag = 1;

    private HostedUniverse hostedUniverse;

    /**
     * Lowers accesses to an inlined object field (several subclasses to handle different cases).
     */
    abstract class AbstractFieldAccess {
        /** The graph in which the access resides. */
        protected final StructuredGraph graph;

        /** The field access node. */
        protected final AccessFieldNode accessNode;

        /** The field being accessed. */
        protected final HostedField field;

        /** The "state" field of the inlined object. */
        protected final HostedField stateField;

        /** The subfields of the inlined object. */
        protected final List<AnalysisField> subfields;

        /**
         * The receiver of the access.
         */
        protected final ValueNode object;

        /** The frame state for the field access. */
        protected final FrameState frameState;

        /** The source position of the access. */
        protected final NodeSourcePosition sourcePosition;

        AbstractFieldAccess(StructuredGraph graph, AccessFieldNode node) {
            this.graph = graph;
            this.accessNode = node;
            this.field = (HostedField) node.field();
            this.object = node.object();

            this.subfields = InliningMetadata.getInstance().getInstanceFieldLinks(field.wrapped);
            this.stateField = lookupStateField(field.wrapped);
            // One duplicated frame state is shared by every store created for this access and by
            // the closing merge. It describes the state before the access, so a deoptimization
            // re-executes the original access.
            this.frameState = GraphUtil.findLastFrameState(node).duplicateWithVirtualState();
            this.sourcePosition = node.getNodeSourcePosition();
        }

        /**
         * Lowers the inlined field access.
         */
        public void lowerAccess() {
            LogicNode guard = createGuard();
            // Expand each branch into the subgraph corresponding to the specific kind of
            // access
            BeginNode firstBegin = graph.add(new BeginNode());
            EndNode firstEnd = graph.add(new EndNode());
            // Each branch starts as an empty Begin->End chain. The branch builders insert their
            // nodes before the End, so the order of insertion decides the order of execution.
            graph.addAfterFixed(firstBegin, firstEnd);
            lowerFirstBranch(firstBegin, firstEnd);
            BeginNode secondBegin = graph.add(new BeginNode());
            EndNode secondEnd = graph.add(new EndNode());
            graph.addAfterFixed(secondBegin, secondEnd);
            lowerSecondBranch(secondBegin, secondEnd);
            // The true successor is the first branch. For loads that is the "null" case; for
            // stores it is "assigned value is null".
            IfNode ifNode = graph.add(new IfNode(guard, firstBegin, secondBegin, ProfileData.BranchProbabilityData.unknown()));
            ifNode.setNodeSourcePosition(sourcePosition);
            // Merge the two branches and connect the rest of the graph
            MergeNode merge = graph.add(new MergeNode());
            merge.addForwardEnd(firstEnd);
            merge.addForwardEnd(secondEnd);
            // The subclass must splice the If into the place of the access node and hang the old
            // successor off the merge. Until then, the new subgraph is not reachable.
            connectBranches(ifNode, merge);
            // The merge is a state split, so it needs the frame state. Without it, later phases
            // cannot deoptimize after the lowered access.
            merge.setStateAfter(frameState);
        }

        /**
         * Creates a guard to test which kind of access to perform.
         *
         * @return The guard node.
         */
        public abstract LogicNode createGuard();

        /**
         * Builds the first branch of the field access, code-generated if the first condition is true in the
         * lowering's guard.
         *
         * @param begin The begin node of the first branch.
         * @param end   The end node of the first branch.
         */
        public abstract void lowerFirstBranch(BeginNode begin, EndNode end);

        /**
         * Builds the second branch of the field access, code-generated if the first condition is false in the
         * lowering's guard.
         *
         * @param begin The begin node of the second branch.
         * @param end   The end node of the second branch.
         */
        public abstract void lowerSecondBranch(BeginNode begin, EndNode end);

        /**
         * Connects the two branches of the field access.
         *
         * @param ifNode The IfNode guard of the lowering.
         * @param merge  The merge node of the two branches.
         */
        public abstract void connectBranches(IfNode ifNode, MergeNode merge);

    }

    /**
     * Lowers to two branches for doing a load on an inlined field. The two branches are:
     * <br>(1) Set the result to null.
     * <br>(2) Allocate a new instance of the container and copy fields to it.
     * The guard used for the lowering compares the state field with the "null" tag.
     */
    class InlinedLoadAccess extends AbstractFieldAccess {
        protected LoadFieldNode loadNode;
        /**
         * Phi inputs, indexed in the same order as the merge's forward ends: 0 is the null branch,
         * 1 is the non-null branch.
         */
        protected ValueNode[] values = new ValueNode[2];

        InlinedLoadAccess(StructuredGraph graph, AccessFieldNode node) {
            super(graph, node);
        }

        @Override
        public LogicNode createGuard() {
            // The state load is only created here, not placed in the fixed chain. connectBranches
            // inserts it before the If once the If has replaced the access.
            loadNode = graph.addOrUniqueWithInputs(LoadFieldNode.create(null, object, stateField));
            return CompareNode.createCompareNode(graph, CanonicalCondition.EQ, loadNode, ConstantNode.forByte(nullTag, graph), null, NodeView.DEFAULT);
        }

        @Override
        public void lowerFirstBranch(BeginNode begin, EndNode end) {
            // The null branch emits no fixed nodes. It only contributes the null constant to the
            // phi.
            values[0] = graph.addOrUniqueWithInputs(ConstantNode.defaultForKind(JavaKind.Object));
        }

        @Override
        public void lowerSecondBranch(BeginNode begin, EndNode end) {
            List<LoadFieldNode> loads = new ArrayList<>();
            List<StoreFieldNode> stores = new ArrayList<>();
            // Allocate a new instance of the inner class
            NewInstanceNode newInstance = graph.addOrUniqueWithInputs(new NewInstanceNode(field.getType(), true, null));
            values[1] = newInstance;
            // The allocation goes first in the branch, so it precedes every store into it.
            graph.addAfterFixed(begin, newInstance);
            // For each subfield of the object
            for (AnalysisField subfield : subfields) {
                InlinedField wrapped = (InlinedField) subfield.wrapped;
                HostedField subfieldField = hostedUniverse.lookup(subfield);
                HostedField innerField = hostedUniverse.lookup(wrapped.getInnerField());
                // Load from container and store into new inner class instance
                LoadFieldNode load = (LoadFieldNode) graph.addOrUniqueWithInputs(LoadFieldNode.create(null, object, subfieldField, subfieldField.isVolatile()));
                StoreFieldNode store = createStoreField(graph, newInstance, innerField, load, frameState);
                loads.add(load);
                stores.add(store);
            }
            // All loads from the container are placed before any store into the new instance.
            // Loads and stores are each kept in subfield order.
            for (LoadFieldNode load : loads) {
                graph.addBeforeFixed(end, load);
            }
            for (StoreFieldNode store : stores) {
                graph.addBeforeFixed(end, store);
            }
        }

        @Override
        public void connectBranches(IfNode ifNode, MergeNode merge) {
            // Build phi from the two branches
            ValuePhiNode phi = graph.addWithoutUnique(new ValuePhiNode(StampFactory.forKind(JavaKind.Object), merge, values));
            // Connect merge with rest of graph
            FixedNode next = accessNode.next();
            // Usages are moved to the phi before replaceAndDelete. Otherwise readers of the old
            // load would be rewired to the If node, which has no value.
            accessNode.replaceAtUsages(phi);
            // The successor is detached so it can be re-attached after the merge. replaceAndDelete
            // then only swaps the access for the If.
            accessNode.setNext(null);
            merge.setNext(next);
            accessNode.replaceAndDelete(ifNode);
            // This must run after replaceAndDelete, because the If is only part of the fixed chain
            // from that point on. It makes the state load execute right before the guard.
            graph.addBeforeFixed(ifNode, loadNode);
        }
    }

    /**
     * Lowers to two branches for doing a store on an inlined field.
     */
    class InlinedStoreAccess extends AbstractFieldAccess {
        protected ValueNode value;

        InlinedStoreAccess(StructuredGraph graph, AccessFieldNode node) {
            super(graph, node);
            // The guard tests the assigned value, not the container state. Stores need no phi
            // because they produce no value.
            this.value = ((StoreFieldNode) node).value();
        }

        @Override
        public LogicNode createGuard() {
            return graph.addOrUniqueWithInputs(IsNullNode.create(value));
        }

        private StoreFieldNode storeConstant(ConstantNode constant) {
            return createStoreField(graph, object, stateField, constant, frameState);
        }

        protected void storeNullTag(EndNode end) {
            StoreFieldNode store = storeConstant(graph.addOrUniqueWithInputs(ConstantNode.forByte(nullTag, graph)));
            graph.addBeforeFixed(end, store);
        }

        protected void storeNonNullTag(EndNode end) {
            StoreFieldNode store = storeConstant(ConstantNode.forByte(nonNullTag, graph));
            graph.addBeforeFixed(end, store);
        }

        @Override
        public void lowerFirstBranch(BeginNode begin, EndNode end) {
            // The container field is set to null in this branch, so we first clear all the
            // non-primitive subfields of the inlined object by writing null
            List<StoreFieldNode> stores = new ArrayList<>();
            // Store to the state field the "null" tag
            storeNullTag(end);
            // For each subfield of the object
            for (AnalysisField subfield : subfields) {
                HostedField subfieldField = hostedUniverse.lookup(subfield);
                // Primitive subfields keep their old contents. Only reference subfields are
                // cleared, which drops any objects they still point to.
                if (!subfield.getType().isPrimitive()) {
                    // Store null for that field to container
                    stores.add(createStoreField(graph, object, subfieldField, ConstantNode.defaultForKind(JavaKind.Object), frameState));
                }
            }
            for (StoreFieldNode store : stores) {
                graph.addBeforeFixed(end, store);
            }
        }

        @Override
        public void lowerSecondBranch(BeginNode begin, EndNode end) {
            // A non-null value is assigned to the container field, so copy the subfields
            // from the inner class instance back to the container
            List<LoadFieldNode> loads = new ArrayList<>();
            List<StoreFieldNode> stores = new ArrayList<>();
            // For each subfield of the object
            for (AnalysisField subfield : subfields) {
                InlinedField wrapped = (InlinedField) subfield.wrapped;
                HostedField subfieldField = hostedUniverse.lookup(subfield);
                HostedField innerField = hostedUniverse.lookup(wrapped.getInnerField());
                // Load from inner class instance and store to container
                LoadFieldNode load = (LoadFieldNode) graph.addOrUniqueWithInputs(LoadFieldNode.create(null, value, innerField, innerField.isVolatile()));
                StoreFieldNode store = createStoreField(graph, object, subfieldField, load, frameState);
                loads.add(load);
                stores.add(store);
            }
            // Every load from the assigned instance runs before any write to the container. The
            // copy therefore reads one consistent source.
            for (LoadFieldNode load : loads) {
                graph.addBeforeFixed(end, load);
            }
            for (StoreFieldNode store : stores) {
                graph.addBeforeFixed(end, store);
            }
            // Store the "non-null" tag to the state field
            storeNonNullTag(end);
        }

        @Override
        public void connectBranches(IfNode ifNode, MergeNode merge) {
            FixedNode next = accessNode.next();
            accessNode.setNext(null);
            merge.setNext(next);
            // There is no phi here. The store has no usages to move, so the access is simply
            // swapped for the If.
            accessNode.replaceAndDelete(ifNode);
        }
    }

    /**
     * Load access for an inlined {@code String} field; the guard is a null check of the state field.
     */
    class NullableLoadAccess extends InlinedLoadAccess {
        NullableLoadAccess(StructuredGraph graph, AccessFieldNode node) {
            super(graph, node);
        }

        @Override
        public LogicNode createGuard() {
            // A fresh node is added, rather than a uniqued one, and connectBranches places it
            // before the If.
            loadNode = graph.add(LoadFieldNode.create(null, object, stateField));
            return graph.addOrUniqueWithInputs(IsNullNode.create(loadNode));
        }
    }

    /**
     * Store access for an inlined {@code String} field; the "null" case writes null to the state field
     * and no tag is written in the "non-null" case.
     */
    class NullableStoreAccess extends InlinedStoreAccess {
        protected LoadFieldNode loadNode;

        NullableStoreAccess(StructuredGraph graph, AccessFieldNode node) {
            super(graph, node);
        }

        @Override
        protected void storeNullTag(EndNode end) {
            // Writing null into the array field is how a null String is recorded. No separate tag
            // exists.
            ValueNode nullValue = graph.addOrUniqueWithInputs(ConstantNode.defaultForKind(JavaKind.Object));
            StoreFieldNode store = createStoreField(graph, object, stateField, nullValue, frameState);
            graph.addBeforeFixed(end, store);
        }

        @Override
        protected void storeNonNullTag(EndNode end) {
            // Nothing to do
        }
    }

    /**
     * Lowers accesses to a field of {@code Value} type.
     */
    abstract class AbstractValueFieldAccess {
        /** The graph in which this access resides. */
        protected final StructuredGraph graph;

        /** The underlying access node. */
        protected final AccessFieldNode accessNode;

        /** The fields searched for the state field of an accessed field. */
        protected final List<AnalysisField> subfields;

        /** The frame state for the field access. */
        protected final FrameState frameState;

        /** The source position of the access. */
        protected final NodeSourcePosition sourcePosition;

        AbstractValueFieldAccess(StructuredGraph graph, AccessFieldNode node) {
            this.graph = graph;
            this.accessNode = node;
            HostedField field = (HostedField) node.field();

            // For Value accesses, this list holds the state fields that findStateField searches.
            // It does not hold data subfields.
            this.subfields = InliningMetadata.getInstance().getAliasFieldLinks(field.wrapped);
            this.frameState = GraphUtil.findLastFrameState(node).duplicateWithVirtualState();
            this.sourcePosition = node.getNodeSourcePosition();
        }

        public abstract void lowerAccess();

        /**
         * Lowers the access to an inlined field of {@code Value} type.
         *
         * @param object     the receiver of the access.
         * @param field      the {@code Value} field to store to.
         * @param assigned   the value assigned to the field if storing to it.
         * @param anchor     the graph node which precedes the start of the lowering.
         * @param lowerStore specifies if the store that was anchored after the guard must also be
         *                   lowered; if this argument is false, then this method is being applied
         *                   to a field that was nested inside a Value field.
         * @return the field value.
         */
        protected abstract ValueNode lowerFieldValue(ValueNode object, HostedField field, ValueNode assigned, FixedWithNextNode anchor, boolean lowerStore);

        protected abstract LogicNode createNullCheck(ValueNode value);

        protected abstract ValueNode lowerNullBranch(BeginNode begin, EndNode end, ValueNode object, HostedField stateField, HostedField field, ValueNode assigned);

        protected abstract ValueNode lowerNonNullBranch(BeginNode begin, EndNode end, ValueNode object, HostedField stateField, HostedField field, ValueNode assigned);
    }

    /**
     * Lowers a graph access to a field of {@code Value} type.
     */
    class ValueLoadAccess extends AbstractValueFieldAccess {
        ValueLoadAccess(StructuredGraph graph, AccessFieldNode node) {
            super(graph, node);
        }

        @Override
        protected LogicNode createNullCheck(ValueNode value) {
            // The comparison constant follows the loaded kind. A byte tag loads as an int-kind
            // value and is compared with 0 (the null tag). A String's array state is compared with
            // null.
            return CompareNode.createCompareNode(graph, CanonicalCondition.EQ, value, ConstantNode.defaultForKind(value.getStackKind()), null, NodeView.DEFAULT);
        }

        @Override
        protected ValueNode lowerNullBranch(BeginNode begin, EndNode end, ValueNode object, HostedField stateField, HostedField field, ValueNode assigned) {
            return graph.addOrUniqueWithInputs(ConstantNode.defaultForKind(JavaKind.Object));
        }

        @Override
        protected ValueNode lowerNonNullBranch(BeginNode begin, EndNode end, ValueNode object, HostedField stateField, HostedField field, ValueNode assigned) {
            AnalysisField wrapped = field.wrapped;
            NewInstanceNode newInstance = graph.addOrUniqueWithInputs(new NewInstanceNode(field.getType(), true, null));
            graph.addAfterFixed(begin, newInstance);

            List<LoadFieldNode> loads = new ArrayList<>();
            List<StoreFieldNode> stores = new ArrayList<>();
            // For each subfield of the inlined Value object, read its value (with a lowered
            // access for inlined subfields) and store it to the new object instance
            for (AnalysisField subfield : InliningMetadata.getInstance().getInstanceFieldLinks(wrapped)) {
                // State entries carry no data and have no counterpart in the allocated instance.
                if (subfield.wrapped instanceof NullStateField) {
                    // The state field is not needed
                    continue;
                }
                InlinedField combinedField = (InlinedField) subfield.wrapped;
                HostedField subfieldField = hostedUniverse.lookup(subfield);
                HostedField innerField = hostedUniverse.lookup(combinedField.getInnerField());
                ValueNode valueNode = null;
                if (!InliningMetadata.getInstance().hasLinkedFields(subfield)) {
                    LoadFieldNode load = graph.addOrUniqueWithInputs(LoadFieldNode.create(null, object, subfieldField, subfieldField.isVolatile()));
                    loads.add(load);
                    valueNode = load;
                } else {
                    valueNode = lowerFieldValue(object, subfieldField, assigned, newInstance, false);
                }
                stores.add(createStoreField(graph, newInstance, innerField, valueNode, frameState));
            }
            for (LoadFieldNode load : loads) {
                graph.addBeforeFixed(end, load);
            }
            for (StoreFieldNode store : stores) {
                graph.addBeforeFixed(end, store);
            }
            return newInstance;
        }

        @Override
        protected ValueNode lowerFieldValue(ValueNode object, HostedField field, ValueNode assigned, FixedWithNextNode anchor, boolean lowerStore) {
            HostedField stateField = findStateField(subfields, field.wrapped);

            ValueNode[] values = new ValueNode[2];

            // Build the condition which checks if the state field is "null"
            LoadFieldNode loadNode = graph.addOrUniqueWithInputs(LoadFieldNode.create(null, object, stateField));
            LogicNode guard = createNullCheck(loadNode);

            // Expand the first branch (state is "null")
            BeginNode nullBegin = graph.add(new BeginNode());
            EndNode nullEnd = graph.add(new EndNode());
            graph.addAfterFixed(nullBegin, nullEnd);
            // Loads have no assigned value, so null is passed for it at both branches.
            values[0] = lowerNullBranch(nullBegin, nullEnd, object, stateField, field, null);

            // Expand the second branch (state is "non-null")
            BeginNode nonNullBegin = graph.add(new BeginNode());
            EndNode nonNullEnd = graph.add(new EndNode());
            graph.addAfterFixed(nonNullBegin, nonNullEnd);
            values[1] = lowerNonNullBranch(nonNullBegin, nonNullEnd, object, stateField, field, null);

            // Create the If node joining the two branches
            IfNode ifNode = graph.add(new IfNode(guard, nullBegin, nonNullBegin, ProfileData.BranchProbabilityData.unknown()));
            ifNode.setNodeSourcePosition(sourcePosition);

            // Create the end merge
            MergeNode merge = graph.add(new MergeNode());
            merge.addForwardEnd(nullEnd);
            merge.addForwardEnd(nonNullEnd);

            // Build the phi node merging the two results
            ValuePhiNode phi = graph.addWithoutUnique(new ValuePhiNode(StampFactory.forKind(JavaKind.Object), merge, values));

            if (lowerStore) {
                // Attach to the access node
                FixedNode next = anchor.next();
                anchor.replaceAtUsages(phi);
                anchor.setNext(null);
                merge.setNext(next);
                anchor.replaceAndDelete(ifNode);
                // The state load is placed before the If only after the If has entered the chain.
                graph.addBeforeFixed(ifNode, loadNode);
            } else {
                // Just attach the If node
                FixedNode next = anchor.next();
                anchor.setNext(loadNode);
                graph.addAfterFixed(loadNode, ifNode);
                merge.setNext(next);
            }
            merge.setStateAfter(frameState);

            return phi;
        }

        @Override
        public void lowerAccess() {
            // Lowering starts at the access node itself with lowerStore set, so the access is
            // replaced.
            lowerFieldValue(accessNode.object(), (HostedField) accessNode.field(), null, accessNode, true);
        }
    }

    class ValueStoreAccess extends AbstractValueFieldAccess {
        ValueStoreAccess(StructuredGraph graph, AccessFieldNode node) {
            super(graph, node);
        }

        /** Stores the default value of the field's kind into a field. */
        private StoreFieldNode storeDefaultValue(ValueNode object, HostedField field) {
            // For a byte state field the default is 0, the null tag. For a reference field it is
            // null.
            ValueNode nullValue = graph.addOrUniqueWithInputs(ConstantNode.defaultForKind(field.getJavaKind()));
            return createStoreField(graph, object, field, nullValue, frameState);
        }

        /** Stores the "non-null" tag into the state field of a Value. */
        private StoreFieldNode storeNonNullTag(ValueNode object, HostedField field) {
            ConstantNode tag = ConstantNode.forByte(nonNullTag, graph);
            return createStoreField(graph, object, field, tag, frameState);
        }

        @Override
        protected LogicNode createNullCheck(ValueNode value) {
            return graph.addOrUniqueWithInputs(IsNullNode.create(value));
        }

        /**
         * "assigned" has the value "null", so we first clear all the subfields of the inlined
         * object.
         */
        @Override
        protected ValueNode lowerNullBranch(BeginNode begin, EndNode end, ValueNode object, HostedField stateField, HostedField field, ValueNode assigned) {
            List<StoreFieldNode> stores = new ArrayList<>();
            // Only non-String fields have a separate tag. A String's state is its array subfield,
            // which the loop below clears.
            if (isInlinedObjectField(field)) {
                // Store a "null" tag to the state field
                graph.addBeforeFixed(end, storeDefaultValue(object, stateField));
            }
            // For non-primitive subfields, write a "default" type value to the subfield
            for (AnalysisField subfield : InliningMetadata.getInstance().getInstanceFieldLinks(field.wrapped)) {
                if (subfield.wrapped instanceof NullStateField) {
                    // The state field is not needed
                    continue;
                }
                HostedField subfieldField = hostedUniverse.lookup(subfield);
                if (!subfield.getType().isPrimitive()) {
                    // Here assigned is the null constant passed by lowerFieldValue, so non-inlined
                    // reference subfields are set to null.
                    if (!InliningMetadata.getInstance().hasLinkedFields(subfield)) {
                        // The subfield is not inlined, so store "assigned" to it directly
                        stores.add(createStoreField(graph, object, subfieldField, assigned, frameState));
                    } else {
                        // Lower the subfield access
                        lowerFieldValue(object, subfieldField, assigned, (FixedWithNextNode) end.predecessor(), false);
                    }
                }
            }
            for (StoreFieldNode store : stores) {
                graph.addBeforeFixed(end, store);
            }
            // Store branches produce no value, so there is no phi input.
            return null;
        }

        /**
         * The container field is set to an inlined object. So we read the subfields
         * out from "assigned" and then copy them to the current Value object's subfields.
         */
        @Override
        protected ValueNode lowerNonNullBranch(BeginNode begin, EndNode end, ValueNode object, HostedField stateField, HostedField field, ValueNode assigned) {
            List<StoreFieldNode> stores = new ArrayList<>();
            for (AnalysisField subfield : InliningMetadata.getInstance().getInstanceFieldLinks(field.wrapped)) {
                if (subfield.wrapped instanceof NullStateField) {
                    // The state field is not needed
                    continue;
                }
                HostedField subfieldField = hostedUniverse.lookup(subfield);
                HostedField innerField = hostedUniverse.lookup(((InlinedField) subfield.wrapped).getInnerField());
                // Read the corresponding subfield out of "assigned"
                LoadFieldNode load = graph.addOrUniqueWithInputs(LoadFieldNode.create(null, assigned, innerField, innerField.isVolatile()));
                // Each load is placed immediately, ahead of the stores gathered below and ahead of
                // any nested lowering that consumes it.
                graph.addBeforeFixed(end, load);
                if (!InliningMetadata.getInstance().hasLinkedFields(subfield)) {
                    // The subfield is not inlined, so store the loaded value directly
                    stores.add(createStoreField(graph, object, subfieldField, load, frameState));
                } else {
                    // Lower the subfield access
                    lowerFieldValue(object, subfieldField, load, (FixedWithNextNode) end.predecessor(), false);
                }
            }
            for (StoreFieldNode store : stores) {
                graph.addBeforeFixed(end, store);
            }
            // The tag is written after the subfields, so it becomes non-null only once the copy is
            // complete.
            if (isInlinedObjectField(field)) {
                // Store a "non-null" value to the state field
                graph.addBeforeFixed(end, storeNonNullTag(object, stateField));
            }
            return null;
        }

        /**
         * Lowers an access to a Value, which is an inlined object
         *
         * @param object     The receiver of the inlined field access.
         * @param field      The field being accessed.
         * @param assigned   The assigned value.
         * @param anchor     A node after which persistent nodes can be added.
         * @param lowerStore Whether or not to replace the store of the field with the inlining logic.
         * @return The value to bind the field to.
         */
        @Override
        protected ValueNode lowerFieldValue(ValueNode object, HostedField field, ValueNode assigned, FixedWithNextNode anchor, boolean lowerStore) {
            // The state field is needed even when assigned is null, because it must be reset to
            // the null tag.
            HostedField stateField = findStateField(subfields, field.wrapped);

            // Create a guard which determines if the Value object is now "null"
            LogicNode guard = createNullCheck(assigned);

            // Build the true branch - the guard evaluates to true if the container field is
            // being set to "null"
            BeginNode nullBegin = graph.add(new BeginNode());
            EndNode nullEnd = graph.add(new EndNode());
            graph.addAfterFixed(nullBegin, nullEnd);
            // The null branch receives a null constant as its assigned value. It writes that
            // constant into non-inlined reference subfields and passes it down to nested
            // lowerings.
            lowerNullBranch(nullBegin, nullEnd, object, stateField, field, ConstantNode.defaultForKind(JavaKind.Object));

            // Build the false branch
            BeginNode nonNullBegin = graph.add(new BeginNode());
            EndNode nonNullEnd = graph.add(new EndNode());
            graph.addAfterFixed(nonNullBegin, nonNullEnd);
            lowerNonNullBranch(nonNullBegin, nonNullEnd, object, stateField, field, assigned);

            // Create the If node joining the two branches
            IfNode ifNode = graph.add(new IfNode(guard, nullBegin, nonNullBegin, ProfileData.BranchProbabilityData.unknown()));
            ifNode.setNodeSourcePosition(sourcePosition);

            // Create the end merge
            MergeNode merge = graph.add(new MergeNode());
            merge.addForwardEnd(nullEnd);
            merge.addForwardEnd(nonNullEnd);

            // Attach to the access node
            if (lowerStore) {
                FixedNode next = anchor.next();
                // With lowerStore set, the anchor is accessNode, so the anchor and the access are
                // the same node. The store is replaced by the If.
                accessNode.setNext(null);
                merge.setNext(next);
                accessNode.replaceAndDelete(ifNode);
            } else {
                FixedNode next = anchor.next();
                // Nested store: the If goes right after the anchor, and the merge resumes at the
                // anchor's former successor.
                anchor.setNext(ifNode);
                merge.setNext(next);
            }
            merge.setStateAfter(frameState);
            return null;
        }

        @Override
        public void lowerAccess() {
            lowerFieldValue(accessNode.object(), (HostedField) accessNode.field(), ((StoreFieldNode) accessNode).value(), accessNode, true);
        }
    }

    public ObjectInliningPhase(HostedUniverse hostedUniverse) {
        this.hostedUniverse = hostedUniverse;
    }

    /**
     * Replaces accesses to inlined fields with lowered versions that read or write the subfields
     * of the inlined object and keep its state field up to date.
     */
    @Override
    protected void run(StructuredGraph graph) {
        DebugContext debug = graph.getDebug();
        try (DebugContext.Scope s = debug.scope("ObjectInlining (compiler phase)")) {
            // The accesses lowered here are replaced by If nodes and their branches.
            for (AccessFieldNode node : graph.getNodes().filter(AccessFieldNode.class)) {
                HostedField field = (HostedField) node.field();
                final boolean inlinedValue = ObjectInliningFeature.getInstance().shouldInlineField(field);
                // The graph-field check takes precedence. A field classified both ways is lowered
                // as a Value access.
                if (ObjectInliningFeature.getInstance().isInlinableCandidate(field) && InliningMetadata.getInstance().hasLinkedFields(field.wrapped)) {
                    lowerValueAccess(graph, node);
                    debug.log(3, "intercepting value graph access: %s", node);
                } else if (inlinedValue && InliningMetadata.getInstance().hasLinkedFields(field.wrapped)) {
                    lowerInlinedAccess(graph, node);
                    debug.log(3, "intercepting value field access: %s", node);
                }
            }
        }
    }

    /**
     * Returns the first array-typed field in the list. The assert expects the list to have one.
     */
    private static AnalysisField findArrayField(List<AnalysisField> list) {
        AnalysisField arrayField = null;
        for (AnalysisField subfield : list) {
            if (subfield.getType().isArray()) {
                arrayField = subfield;
                break;
            }
        }
        assert arrayField != null;
        return arrayField;
    }

    private void lowerNullableAccess(StructuredGraph graph, AccessFieldNode node) {
        if (node instanceof StoreFieldNode) {
            new NullableStoreAccess(graph, node).lowerAccess();
        } else {
            new NullableLoadAccess(graph, node).lowerAccess();
        }
    }

    private void lowerInlinedAccess(StructuredGraph graph, AccessFieldNode node) {
        HostedField field = (HostedField) node.field();

        if (isInlinedObjectField(field)) {
            if (node instanceof StoreFieldNode) {
                new InlinedStoreAccess(graph, node).lowerAccess();
            } else {
                new InlinedLoadAccess(graph, node).lowerAccess();
            }
        } else if (isStringType(field.wrapped)) {
            lowerNullableAccess(graph, node);
        } else {
            // isInlinedObjectField is true for every non-String field, so this is reached only if
            // that classification changes.
            throw VMError.shouldNotReachHere("Can't handle access to : " + field);
        }
    }

    private void lowerValueAccess(StructuredGraph graph, AccessFieldNode node) {
        if (node instanceof StoreFieldNode) {
            new ValueStoreAccess(graph, node).lowerAccess();
        } else {
            new ValueLoadAccess(graph, node).lowerAccess();
        }
    }

    /**
     * Looks up the "state" field for an inlined object field in a {@code Value}.
     *
     * @param field A field declared in a {@code Value} type.
     * @return The state field for field {@code field}.
     */
    public HostedField lookupStateField(AnalysisField field) {
        return findStateField(InliningMetadata.getInstance().getAliasFieldLinks(field), field);
    }

    private HostedField findStateField(List<AnalysisField> list, AnalysisField field) {
        HostedField stateField = null;
        if (isInlinedObjectType(field)) {
            // For unboxed/inlined subfields, find the state field
            // assigned to keep track of the state for the field
            for (AnalysisField subfield : list) {
                // Every entry in the state-field list is expected to wrap a NullStateField. Any
                // other entry fails this cast.
                if (((NullStateField) subfield.wrapped).getOriginalField().equals(field)) {
                    stateField = hostedUniverse.lookup(subfield);
                    break;
                }
            }
        } else if (isStringType(field)) {
            // The array field of an inlined String serves as its state field
            stateField = hostedUniverse.lookup(findArrayField(InliningMetadata.getInstance().getInstanceFieldLinks(field)));
        } else {
            throw VMError.shouldNotReachHere("Could not find state for : " + field);
        }
        // An inlined object field with no matching state entry trips this assert.
        assert stateField != null;
        return stateField;
    }

    private static boolean isInlinedObjectField(HostedField field) {
        return isInlinedObjectType(field.wrapped);
    }

    private static boolean isInlinedObjectType(AnalysisField field) {
        // Any field whose type is not exactly String counts as an inlined object, which uses the
        // byte-tag scheme.
        return !isStringType(field);
    }

    private static boolean isStringType(AnalysisField field) {
        return field.getType().getJavaClass().equals(String.class);
    }

    private static StoreFieldNode createStoreField(StructuredGraph graph, ValueNode object, ResolvedJavaField field, ValueNode value, FrameState frameState) {
        // The store is volatile exactly when the target field is volatile, so the lowered writes
        // keep the original memory ordering.
        return graph.addOrUniqueWithInputs(new StoreFieldNode(object, field, value, frameState, field.isVolatile()));
    }
}
