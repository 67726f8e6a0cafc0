/*
 * Rewrites field loads and stores in a compiler graph when the accessed field's object contents
 * were split into fields of the holder: each access becomes a branch over a state field, plus
 * copies between the holder's split fields and a real object. run checks each field access against
 * ObjectInliningPolicy and InlinedFieldRegistry and passes it to one of the lowering inner
 * classes. The AccessLowering family handles one level of value fields, with Nullable variants for
 * String fields whose state is a reference. The ValueAccessLowering family handles value-graph
 * fields and recurses into fields that are inlined again. Each lowering builds a null branch and a
 * non-null branch that meet at a MergeNode, puts this diamond where the access was, and for reads
 * merges a ValuePhiNode that becomes the new value. expandVirtualObjects separately rewrites
 * escape-analysis commit nodes for types that have split fields.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.ArrayList;
import java.util.List;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaField;

import jdk.graal.compiler.core.common.Fields;
import jdk.graal.compiler.core.common.calc.CanonicalCondition;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.graph.Node;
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
import jdk.graal.compiler.nodes.virtual.CommitAllocationNode;
import jdk.graal.compiler.nodes.virtual.VirtualInstanceNode;
import jdk.graal.compiler.nodes.virtual.VirtualObjectNode;
import jdk.graal.compiler.phases.Phase;

/**
 * Lowering classes are non-static inner classes, so each one reads the enclosing phase's universe
 * and calls its lookupHostedField and findHostedField.
 */
public class ObjectInliningPhase extends Phase {

    /**
     * Byte state values: a stored 0 makes reads take the null branch, and write lowering stores 0
     * when null is written.
     */
    private static final byte ZERO_BYTE = (byte) 0;
    /**
     * Stored by write lowering after the split fields have been filled from a non-null value; any
     * non-zero byte sends reads to the non-null branch.
     */
    private static final byte ONE_BYTE = (byte) 1;

    /**
     * Maps analysis fields to hosted fields; every split, inlined and state field used in the
     * emitted nodes is resolved through it.
     */
    private final HostedUniverse universe;

    public ObjectInliningPhase(HostedUniverse universe) {
        this.universe = universe;
    }

    /**
     * Accesses are checked in graph order, and the value-graph test comes first, so a field that
     * passes both tests gets the recursive lowering. Both branches also require the wrapped
     * analysis field to have linked fields in the registry; any other access is left unchanged.
     * The cast means the graph must already carry hosted field metadata.
     */
    @Override
    protected void run(StructuredGraph graph) {
        DebugContext debug = graph.getDebug();
        try (DebugContext.Scope scope = debug.scope("ObjectInlining (compiler phase)")) {

            for (AccessFieldNode node : graph.getNodes().filter(AccessFieldNode.class)) {
                HostedField accessedField = (HostedField) node.field();
                boolean isValueField = ObjectInliningPolicy.getPolicy().isValueField(accessedField);
                if (ObjectInliningPolicy.getPolicy().isValueGraphField(accessedField) && InlinedFieldRegistry.getInstance().hasLinkedFields(accessedField.wrapped)) {
                    lowerValueGraphAccess(graph, node);
                    debug.log(3, "intercepting value graph access: %s", node);
                } else if (isValueField && InlinedFieldRegistry.getInstance().hasLinkedFields(accessedField.wrapped)) {
                    lowerValueAccess(graph, node);
                    debug.log(3, "intercepting value field access: %s", node);
                }
            }
        }
    }

    /**
     * Returns the first field in list order whose declared type is an array; String lowering uses
     * it as the state field. The assertion requires one to exist, and with assertions off the
     * caller gets null.
     */
    private static AnalysisField findArrayField(List<AnalysisField> list) {
        AnalysisField result = null;
        for (AnalysisField field : list) {
            if (field.getType().isArray()) {
                result = field;
                break;
            }
        }
        assert result != null;
        return result;
    }

    /**
     * Removes all fields that have been split from the escape analysis.
     */
    public static void expandVirtualObjects(StructuredGraph graph) {
        // Works on a copy of the commit node's value list, kept in step with the virtual objects
        // by index, which counts the entries of all earlier virtual objects. Example: a plain
        // object with 3 entries, then a split instance with 2 fields that grows to 4 fields. The
        // index reaches 3, both removals hit position 3, four default constants go in at positions
        // 3 to 6, and the index ends at 7.
        for (CommitAllocationNode node : graph.getNodes().filter(CommitAllocationNode.class)) {
            ArrayList<ValueNode> values = new ArrayList<>(node.getValues());

            // walk the values and search for split fields to expand
            int index = 0;
            for (VirtualObjectNode virtualNode : node.getVirtualObjects()) {
                AnalysisType type = (AnalysisType) virtualNode.type();
                // Arrays never qualify; only instance types that the registry reports as having
                // split fields are rewritten.
                if (!type.isArray() && InlinedFieldRegistry.getInstance().hasSplitFields(type)) {
                    VirtualInstanceNode virtualInstance = (VirtualInstanceNode) virtualNode;

                    // first delete the content of the commit node
                    for (int i = 0; i < virtualInstance.getFields().length; i++) {
                        // Removing at the same position repeatedly works because each removal
                        // shifts the later entries left. The count comes from the old field array,
                        // read before replaceFieldValue swaps it.
                        values.remove(index);
                    }

                    // swap out split fields
                    replaceFieldValue(virtualInstance, virtualInstance.getFields(), type.getInstanceFields(true));

                    // now fill in the placeholders and null out states
                    for (ResolvedJavaField field : virtualInstance.getFields()) {
                        // After the swap, getFields holds the type's instance fields including
                        // superclass fields, and each gets a default constant of its kind, such as
                        // 0 for int and null for references, inserted in field order.
                        values.add(index, (ValueNode) graph.addOrUniqueWithInputs(ConstantNode.defaultForKind(field.getJavaKind())));
                        index++;
                    }
                } else {
                    // Entries of other virtual objects are kept, and entryCount moves the index
                    // past them so the next object starts at its own position.
                    index = index + virtualNode.entryCount();
                }
            }

            // The node list is rewritten whenever its contents changed, so the placeholders are
            // always written back.
            if (!values.equals(node.getValues())) {
                // Clearing and refilling the node's own value list in place changes its inputs
                // without replacing the commit node.
                node.getValues().clear();
                node.getValues().addAll(values);
            }
        }
    }

    /**
     * Reached only for String-typed value fields, whose Nullable lowerings test a reference state
     * field for null instead of comparing a byte flag.
     */
    private void lowerAccess(StructuredGraph graph, AccessFieldNode node) {
        if (node instanceof StoreFieldNode) {
            new NullableWriteLowering(graph, node).lower();
        } else {
            new NullableReadLowering(graph, node).lower();
        }
    }

    /**
     * Non-String value fields use the byte-flag lowerings; String fields go through lowerAccess.
     */
    private void lowerValueAccess(StructuredGraph graph, AccessFieldNode node) {
        HostedField accessedField = (HostedField) node.field();
        if (isObjectField(accessedField)) {
            if (node instanceof StoreFieldNode) {
                new WriteLowering(graph, node).lower();
            } else {
                new ReadLowering(graph, node).lower();
            }
        } else if (isStringField(accessedField.wrapped)) {
            lowerAccess(graph, node);
        } else {
            throw VMError.shouldNotReachHere("Can't handle access to : " + accessedField);
        }
    }

    /**
     * Value-graph accesses use the recursive lowerings, which descend into linked fields that have
     * links of their own.
     */
    private void lowerValueGraphAccess(StructuredGraph graph, AccessFieldNode node) {
        if (node instanceof StoreFieldNode) {
            new ValueWriteLowering(graph, node).lower();
        } else {
            new ValueReadLowering(graph, node).lower();
        }
    }

    /**
     * Replaces every data field of {@code node} whose value is identical to {@code oldValue} with
     * {@code newValue}.
     */
    private static void replaceFieldValue(Node node, Object oldValue, Object newValue) {
        // Matching is by reference identity, so only a data field holding exactly oldValue is
        // overwritten. expandVirtualObjects passes the instance's current field array, so the slot
        // holding that array receives the new field list.
        Fields data = node.getNodeClass().getData();
        for (int index = 0; index < data.getCount(); index++) {
            if (oldValue == data.get(node, index)) {
                data.putObjectChecked(node, index, newValue);
            }
        }
    }

    /**
     * The state field is looked up among the secondary splits registered for the original field;
     * findHostedField chooses the matching rule by whether the field is a String.
     */
    public HostedField lookupHostedField(AnalysisField originalField) {
        InlinedFieldRegistry registry = InlinedFieldRegistry.getInstance();
        List<AnalysisField> list = registry.getSecondarySplits(originalField);
        return findHostedField(list, originalField);
    }

    /**
     * For non-String fields, every entry up to the match must wrap a NullStateField or the cast
     * throws; the entry whose original field equals originalField is resolved in the universe. For
     * String fields the list argument is not used, and the array-typed linked field is resolved
     * instead. The assertion rejects a missing match.
     */
    private HostedField findHostedField(List<AnalysisField> list, AnalysisField originalField) {
        HostedField result = null;
        if (isNotStringField(originalField)) {
            for (AnalysisField field : list) {
                NullStateField wrapper = (NullStateField) field.wrapped;
                if (wrapper.getOriginalField().equals(originalField)) {
                    result = universe.lookup(field);
                    break;
                }
            }
        } else if (isStringField(originalField)) {
            result = universe.lookup(findArrayField(InlinedFieldRegistry.getInstance().getLinkedFields(originalField)));
        } else {
            throw VMError.shouldNotReachHere("Could not find state for : " + originalField);
        }

        assert result != null;
        return result;
    }

    private static boolean isObjectField(HostedField hostedField) {
        return isNotStringField(hostedField.wrapped);
    }

    private static boolean isNotStringField(AnalysisField analysisField) {
        return !isStringField(analysisField);
    }

    /**
     * Only the declared class is compared, so a field declared as Object or CharSequence counts as
     * non-String even if it holds strings.
     */
    private static boolean isStringField(AnalysisField analysisField) {
        return analysisField.getType().getJavaClass().equals(String.class);
    }

    /**
     * addOrUniqueWithInputs also adds constant inputs that were created without the graph. The
     * store comes back unlinked from control flow, and each caller places it with addBeforeFixed.
     */
    private static StoreFieldNode createStoreField(StructuredGraph graph, ValueNode object, ResolvedJavaField field, ValueNode value,
                    FrameState frameState) {
        return (StoreFieldNode) graph.addOrUniqueWithInputs(new StoreFieldNode(object, field, value, frameState));
    }

    /**
     * Generic lowering wrapper.
     */
    abstract class AccessLowering {

        protected final StructuredGraph graph;
        protected final AccessFieldNode access;
        /**
         * The accessed field's wrapped analysis field is the key for every registry query in this
         * lowering.
         */
        protected final HostedField field;
        /**
         * Field on the holder that records whether the inlined object is present: a byte for
         * object fields, or the array-typed linked field for String fields.
         */
        protected final HostedField stateField;
        /**
         * Holder fields that carry the inlined object's contents; each wraps an InlineFieldWrapper
         * naming the matching field of the inlined type.
         */
        protected final List<AnalysisField> wrappedFields;
        protected final ValueNode object;
        protected final FrameState frameState;
        protected final NodeSourcePosition sourcePosition;

        AccessLowering(StructuredGraph graph, AccessFieldNode node) {
            this.graph = graph;
            this.access = node;
            this.field = (HostedField) node.field();
            this.object = node.object();

            this.wrappedFields = InlinedFieldRegistry.getInstance().getPrimarySplits(field.wrapped);
            this.stateField = lookupHostedField(field.wrapped);
            // The last frame state before the access is duplicated with its virtual state, and
            // this one copy is attached to every store and to the merge that the lowering creates.
            this.frameState = GraphUtil.findLastFrameState(node).duplicateWithVirtualState();
            this.sourcePosition = node.getNodeSourcePosition();
        }

        /**
         * The condition is built first because ReadLowering creates its state load there and
         * places it before the IfNode later. Each branch starts as an empty Begin and End pair,
         * and the build methods fill it by inserting before the End. The IfNode's true successor
         * is the null branch, so the condition must hold exactly when the value is absent.
         */
        public void lower() {
            // create the conditional
            LogicNode condition = createCondition();
            // create blocks
            BeginNode nullBegin = graph.add(new BeginNode());
            EndNode nullEnd = graph.add(new EndNode());
            graph.addAfterFixed(nullBegin, nullEnd);
            buildNullPath(nullBegin, nullEnd);

            BeginNode nonNullBegin = graph.add(new BeginNode());
            EndNode nonNullEnd = graph.add(new EndNode());
            graph.addAfterFixed(nonNullBegin, nonNullEnd);
            buildNonNullPath(nonNullBegin, nonNullEnd);

            // build the condition node
            IfNode ifNode = graph.add(new IfNode(condition, nullBegin, nonNullBegin, ProfileData.BranchProbabilityData.unknown()));
            ifNode.setNodeSourcePosition(sourcePosition);

            // merge the results
            MergeNode mergeNode = graph.add(new MergeNode());
            // The null end is added first, so phi input 0 is the null-branch value and input 1 is
            // the non-null value.
            mergeNode.addForwardEnd(nullEnd);
            mergeNode.addForwardEnd(nonNullEnd);
            // attach tail of old program to new merge node
            mergeResults(ifNode, mergeNode);
            // add frame state to merge node
            mergeNode.setStateAfter(frameState);
        }

        /**
         * Must return a condition that holds when the inlined value is absent; any fixed node it
         * creates has to be placed by mergeResults.
         */
        public abstract LogicNode createCondition();

        public abstract void buildNullPath(BeginNode nullBegin, EndNode nullEnd);

        public abstract void buildNonNullPath(BeginNode nonNullBegin, EndNode nonNullEnd);

        /**
         * Must move the access's successor behind mergeNode and replace the access with ifNode;
         * otherwise the diamond stays outside the control flow.
         */
        public abstract void mergeResults(IfNode ifNode, MergeNode mergeNode);
    }

    /**
     * A read yields null when the state byte is 0; otherwise it yields a newly allocated object
     * filled from the split fields, so users still receive an object reference.
     */
    class ReadLowering extends AccessLowering {

        /**
         * Load of the state field, created in createCondition and placed before the IfNode in
         * mergeResults.
         */
        protected LoadFieldNode loadNode;
        /**
         * Slot 0 holds the null-branch value and slot 1 the non-null value, matching the order of
         * the merge's ends.
         */
        protected ValueNode[] phiValues;

        ReadLowering(StructuredGraph graph, AccessFieldNode node) {
            super(graph, node);
            this.phiValues = new ValueNode[2];
        }

        @Override
        public LogicNode createCondition() {
            loadNode = (LoadFieldNode) graph.addOrUniqueWithInputs(LoadFieldNode.create(null, object, stateField));
            // Only a stored 0 takes the null branch; 1 or any other byte takes the non-null
            // branch.
            return CompareNode.createCompareNode(graph, CanonicalCondition.EQ, loadNode, ConstantNode.forByte(ZERO_BYTE, graph), null, NodeView.DEFAULT);
        }

        @Override
        public void buildNullPath(BeginNode nullBegin, EndNode nullEnd) {
            // The null branch gets no fixed nodes and only supplies the null constant to the phi.
            phiValues[0] = (ValueNode) graph.addOrUniqueWithInputs(ConstantNode.defaultForKind(JavaKind.Object));
        }

        @Override
        public void buildNonNullPath(BeginNode nonNullBegin, EndNode nonNullEnd) {
            List<LoadFieldNode> loadNodes = new ArrayList<>();
            List<StoreFieldNode> storeNodes = new ArrayList<>();

            // create local instance
            NewInstanceNode newInstance = graph.addOrUniqueWithInputs(new NewInstanceNode(field.getType(), true, null));
            phiValues[1] = newInstance;
            // The allocation follows nonNullBegin, and the loads and stores go before nonNullEnd,
            // giving begin, allocation, all loads, all stores, end. With splits a and b this is:
            // load a, load b, store a, store b.
            graph.addAfterFixed(nonNullBegin, newInstance);
            // Each holder split field is read from object and written into the matching inlined
            // field of the new instance, rebuilding the object one field at a time.
            for (AnalysisField wrappedField : wrappedFields) {
                InlineFieldWrapper fieldWrapper = (InlineFieldWrapper) wrappedField.wrapped;
                HostedField hostedField = universe.lookup(wrappedField);
                HostedField splitField = universe.lookup(fieldWrapper.getInlinedField());

                // load original value
                LoadFieldNode loadNode = (LoadFieldNode) graph.addOrUniqueWithInputs(LoadFieldNode.create(null, object, hostedField));
                // assign split fields
                StoreFieldNode storeNode = createStoreField(graph, newInstance, splitField, loadNode, frameState);

                loadNodes.add(loadNode);
                storeNodes.add(storeNode);
            }

            for (LoadFieldNode loadNode : loadNodes) {
                graph.addBeforeFixed(nonNullEnd, loadNode);
            }
            for (StoreFieldNode storeNode : storeNodes) {
                graph.addBeforeFixed(nonNullEnd, storeNode);
            }
        }

        @Override
        public void mergeResults(IfNode ifNode, MergeNode mergeNode) {
            // create phi
            ValuePhiNode phiNode = (ValuePhiNode) graph.addWithoutUnique(new ValuePhiNode(StampFactory.forKind(JavaKind.Object), mergeNode, phiValues));

            // attach the tail of the old access to the merge node
            FixedNode tail = access.next();
            // Usages move to the phi before replaceAndDelete, so the IfNode only takes the
            // access's place in control flow and no data user is left pointing at it.
            access.replaceAtUsages(phiNode);
            // Detaching the successor first lets it become the merge's successor, since a fixed
            // node has a single predecessor.
            access.setNext(null);
            // After the access is replaced, the state load is inserted between the access's former
            // predecessor and the IfNode, so it runs before the condition that reads it.
            mergeNode.setNext(tail);
            // replace the old read with the conditional
            access.replaceAndDelete(ifNode);
            // insert the other nodes
            graph.addBeforeFixed(ifNode, loadNode);
        }
    }

    /**
     * A store branches on whether the stored value is null. The null branch clears the state and
     * the reference splits; the non-null branch copies the value's inlined fields into the
     * holder's splits and then sets the state.
     */
    class WriteLowering extends AccessLowering {

        /**
         * The stored value: the subject of the null test and the source of every copied field.
         */
        protected ValueNode value;

        WriteLowering(StructuredGraph graph, AccessFieldNode node) {
            super(graph, node);
            this.value = ((StoreFieldNode) node).value();
        }

        @Override
        public LogicNode createCondition() {
            return (LogicNode) graph.addOrUniqueWithInputs(IsNullNode.create(value));
        }

        private StoreFieldNode storeConstant(ConstantNode value) {
            return createStoreField(graph, object, stateField, value, frameState);
        }

        /**
         * Stores byte 0 before nullEnd and is called before the split clears, so the state store
         * comes first in the null branch.
         */
        protected void clearFlag(EndNode nullEnd) {
            StoreFieldNode store = storeConstant((ConstantNode) graph.addOrUniqueWithInputs(ConstantNode.forByte(ZERO_BYTE, graph)));
            graph.addBeforeFixed(nullEnd, store);
        }

        /**
         * Called after the copy stores have been added, so the flag store is the last node of the
         * non-null branch.
         */
        protected void setFlag(EndNode nonNullEnd) {
            StoreFieldNode store = storeConstant(ConstantNode.forByte(ONE_BYTE, graph));
            graph.addBeforeFixed(nonNullEnd, store);
        }

        @Override
        public void buildNullPath(BeginNode nullBegin, EndNode nullEnd) {
            List<StoreFieldNode> storeNodes = new ArrayList<>();

            // clear state field (primitive)
            clearFlag(nullEnd);
            // clear object fields (references)
            for (AnalysisField wrappedField : wrappedFields) {
                HostedField splitField = universe.lookup(wrappedField);

                // Only reference splits are nulled; primitive splits keep their old contents,
                // which the read lowering never loads while the state is 0.
                if (!wrappedField.getType().isPrimitive()) {
                    StoreFieldNode store = createStoreField(graph, object, splitField, ConstantNode.defaultForKind(JavaKind.Object), frameState);
                    storeNodes.add(store);
                }
            }

            for (StoreFieldNode storeNode : storeNodes) {
                graph.addBeforeFixed(nullEnd, storeNode);
            }
        }

        @Override
        public void buildNonNullPath(BeginNode nonNullBegin, EndNode nonNullEnd) {
            List<LoadFieldNode> loadNodes = new ArrayList<>();
            List<StoreFieldNode> storeNodes = new ArrayList<>();

            // Each split is filled by reading the matching inlined field from value, which is
            // non-null in this branch, and writing it to the holder's split field; as in the read
            // path, all loads come before all stores.
            for (AnalysisField wrappedField : wrappedFields) {
                InlineFieldWrapper fieldWrapper = (InlineFieldWrapper) wrappedField.wrapped;
                HostedField hostedField = universe.lookup(wrappedField);
                HostedField splitField = universe.lookup(fieldWrapper.getInlinedField());

                // load candidate value
                LoadFieldNode loadNode = (LoadFieldNode) graph.addOrUniqueWithInputs(LoadFieldNode.create(null, value, splitField));
                // store into slot
                StoreFieldNode storeNode = createStoreField(graph, object, hostedField, loadNode, frameState);
                loadNodes.add(loadNode);
                storeNodes.add(storeNode);
            }

            for (LoadFieldNode loadNode : loadNodes) {
                graph.addBeforeFixed(nonNullEnd, loadNode);
            }
            for (StoreFieldNode storeNode : storeNodes) {
                graph.addBeforeFixed(nonNullEnd, storeNode);
            }

            // set state field (primitive)
            setFlag(nonNullEnd);
        }

        /**
         * A store has no result, so no phi is built; the access's successor moves behind the merge
         * and the IfNode takes the access's place.
         */
        @Override
        public void mergeResults(IfNode ifNode, MergeNode mergeNode) {
            // attach the tail of the old access to the merge node
            FixedNode tail = access.next();

            access.setNext(null);
            mergeNode.setNext(tail);

            access.replaceAndDelete(ifNode);
        }
    }

    /**
     * For String fields the state is the array-typed linked field, and null in it marks absence,
     * so the condition is a null check instead of a byte compare; the branches and the merge are
     * inherited.
     */
    class NullableReadLowering extends ReadLowering {

        NullableReadLowering(StructuredGraph graph, AccessFieldNode node) {
            super(graph, node);
        }

        @Override
        public LogicNode createCondition() {
            // This load is kept in loadNode because the inherited mergeResults inserts that node
            // before the IfNode.
            loadNode = (LoadFieldNode) graph.add(LoadFieldNode.create(null, object, stateField));
            return (LogicNode) graph.addOrUniqueWithInputs(IsNullNode.create(loadNode));
        }
    }

    /**
     * For String fields a null store nulls the reference state field, and the non-null branch gets
     * no separate state store.
     */
    class NullableWriteLowering extends WriteLowering {

        protected LoadFieldNode loadedValue;

        NullableWriteLowering(StructuredGraph graph, AccessFieldNode node) {
            super(graph, node);
        }

        /**
         * Stores null rather than byte 0 because the String state field is a reference.
         */
        @Override
        protected void clearFlag(EndNode nullEnd) {
            // clear state field
            ValueNode nullValue = (ValueNode) graph.addOrUniqueWithInputs(ConstantNode.defaultForKind(JavaKind.Object));
            StoreFieldNode store = createStoreField(graph, object, stateField, nullValue, frameState);
            graph.addBeforeFixed(nullEnd, store);
        }

        @Override
        protected void setFlag(EndNode nonNullEnd) {
            // do nothing
        }
    }

    /**
     * Base for the recursive lowerings of value-graph fields. Unlike AccessLowering, a state field
     * is resolved for each nested field inside lowerFieldAccess, and lower starts the recursion at
     * the original access.
     */
    abstract class ValueAccessLowering {

        protected final StructuredGraph graph;
        protected final AccessFieldNode access;
        /**
         * Secondary splits of the accessed field; findHostedField searches this one list for the
         * state field of the accessed field and of every nested field reached by recursion.
         */
        protected final List<AnalysisField> wrappedFields;
        protected final FrameState frameState;
        protected final NodeSourcePosition sourcePosition;

        ValueAccessLowering(StructuredGraph graph, AccessFieldNode node) {
            this.graph = graph;
            this.access = node;
            HostedField field = (HostedField) node.field();
            this.wrappedFields = InlinedFieldRegistry.getInstance().getSecondarySplits(field.wrapped);
            this.frameState = GraphUtil.findLastFrameState(node).duplicateWithVirtualState();
            this.sourcePosition = node.getNodeSourcePosition();
        }

        public abstract void lower();

        /**
         * With rewireInbound true, the diamond replaces the given fixed node; with false, it is
         * spliced directly after that node.
         */
        protected abstract ValueNode lowerFieldAccess(ValueNode parentObject, HostedField field, ValueNode value, FixedWithNextNode before, boolean rewireInbound);

        protected abstract LogicNode createNullCheck(ValueNode valueNode);

        protected abstract ValueNode buildNullValue(BeginNode nullBegin, EndNode nullEnd, ValueNode parentObject, HostedField field, HostedField stateField, ValueNode value);

        /**
         * In both lowerFieldAccess implementations the fourth argument passed is the resolved
         * state field and the fifth the accessed field. Inside the implementations, the parameter
         * named field therefore holds the state field, and stateField or hostedStateField holds
         * the accessed field.
         */
        protected abstract ValueNode buildObjectValue(BeginNode nullBegin, EndNode nullEnd, ValueNode parentObject, HostedField field, HostedField stateField, ValueNode value);
    }

    /**
     * Each level loads its state and either yields null or allocates an object. The object's
     * fields come from plain split loads, or, for fields inlined again, from the phi of a deeper
     * diamond.
     */
    class ValueReadLowering extends ValueAccessLowering {

        ValueReadLowering(StructuredGraph graph, AccessFieldNode node) {
            super(graph, node);
        }

        @Override
        protected LogicNode createNullCheck(ValueNode valueNode) {
            // The compare constant follows the state's stack kind: a byte state is compared with
            // int 0 and a reference state with null, so one test serves both kinds of state.
            return CompareNode.createCompareNode(graph, CanonicalCondition.EQ, valueNode, ConstantNode.defaultForKind(valueNode.getStackKind()), null, NodeView.DEFAULT);
        }

        @Override
        protected ValueNode buildNullValue(BeginNode nullBegin, EndNode nullEnd, ValueNode parentObject, HostedField field, HostedField hostedStateField, ValueNode value) {
            return (ValueNode) graph.addOrUniqueWithInputs(ConstantNode.defaultForKind(JavaKind.Object));
        }

        @Override
        protected ValueNode buildObjectValue(BeginNode nonNullBegin, EndNode nonNullEnd, ValueNode parentObject, HostedField field, HostedField stateField, ValueNode value) {
            ValueNode resultNode = null;

            // Given the argument order, this is the accessed field's analysis field, whose linked
            // fields are the holder fields that carry the object's contents.
            AnalysisField wrappedField = stateField.wrapped;

            // create local instance
            NewInstanceNode newInstance = graph.addOrUniqueWithInputs(new NewInstanceNode(stateField.getType(), true, null));
            resultNode = newInstance;
            // The allocation is placed first in the branch, and nested diamonds are spliced right
            // after it, each new one ahead of the ones spliced earlier.
            graph.addAfterFixed(nonNullBegin, newInstance);

            List<LoadFieldNode> loadNodes = new ArrayList<>();
            List<StoreFieldNode> storeNodes = new ArrayList<>();
            // gather the "doppelgänger/appendage" nodes
            List<AnalysisField> linkedFields = InlinedFieldRegistry.getInstance().getLinkedFields(wrappedField);
            for (AnalysisField originalField : linkedFields) {
                // Linked entries that are state fields are skipped; only InlineFieldWrapper
                // entries carry content.
                if (originalField.wrapped instanceof NullStateField) {
                    continue;
                }

                InlineFieldWrapper fieldWrapper = (InlineFieldWrapper) originalField.wrapped;
                HostedField originalHostedField = universe.lookup(originalField);
                HostedField splitHostedField = universe.lookup(fieldWrapper.getInlinedField());

                ValueNode loadedNode;
                // A linked field without links of its own is loaded from the holder; a field with
                // links is inlined again, so its value is rebuilt by a recursive call. Example:
                // for linked fields x (plain) and q (with links), x becomes a load and q a nested
                // diamond whose phi is stored into the new instance.
                if (!InlinedFieldRegistry.getInstance().hasLinkedFields(originalField)) {
                    // load original value
                    LoadFieldNode loadNode = (LoadFieldNode) graph.addOrUniqueWithInputs(LoadFieldNode.create(null, parentObject, originalHostedField));
                    loadNodes.add(loadNode);
                    loadedNode = loadNode;
                } else {
                    // With newInstance and false, the nested state load, IfNode and merge go right
                    // after the allocation, so the store of the returned phi, placed before
                    // nonNullEnd, comes after the nested merge.
                    loadedNode = lowerFieldAccess(parentObject, originalHostedField, value, newInstance, false);
                }

                // assign split fields
                StoreFieldNode storeNode = createStoreField(graph, newInstance, splitHostedField, loadedNode, frameState);
                storeNodes.add(storeNode);
            }

            for (LoadFieldNode loadNode : loadNodes) {
                graph.addBeforeFixed(nonNullEnd, loadNode);
            }
            for (StoreFieldNode storeNode : storeNodes) {
                graph.addBeforeFixed(nonNullEnd, storeNode);
            }

            // The allocation is this branch's value and becomes phi input 1.
            return resultNode;
        }

        /**
         * Recursively lower an access operation.
         *
         * @return The node which contains the original value of the field.
         */
        @Override
        protected ValueNode lowerFieldAccess(ValueNode parentObject, HostedField field, ValueNode lastStateVariable, FixedWithNextNode fixedNode, boolean replaceUsages) {
            // get the state field node for the current subclass
            HostedField hostedStateField = findHostedField(wrappedFields, field.wrapped);

            // Each call resolves this level's state field, builds a whole diamond and returns its
            // phi, stamped as a plain Object. The root call replaces the original access, while
            // nested calls only splice after fixedNode.
            ValueNode[] phiValues = new ValueNode[2];

            // create load node
            LoadFieldNode stateNode = (LoadFieldNode) graph.addOrUniqueWithInputs(LoadFieldNode.create(null, parentObject, hostedStateField));

            // create conditional
            LogicNode condition = createNullCheck(stateNode);

            // create blocks
            BeginNode nullBegin = graph.add(new BeginNode());
            EndNode nullEnd = graph.add(new EndNode());
            graph.addAfterFixed(nullBegin, nullEnd);
            phiValues[0] = buildNullValue(nullBegin, nullEnd, parentObject, hostedStateField, field, null);

            BeginNode nonNullBegin = graph.add(new BeginNode());
            EndNode nonNullEnd = graph.add(new EndNode());
            graph.addAfterFixed(nonNullBegin, nonNullEnd);
            phiValues[1] = buildObjectValue(nonNullBegin, nonNullEnd, parentObject, hostedStateField, field, null);

            // build condition node
            IfNode ifNode = graph.add(new IfNode(condition, nullBegin, nonNullBegin, ProfileData.BranchProbabilityData.unknown()));
            ifNode.setNodeSourcePosition(sourcePosition);

            // merge the results
            MergeNode mergeNode = graph.add(new MergeNode());
            mergeNode.addForwardEnd(nullEnd);
            mergeNode.addForwardEnd(nonNullEnd);

            // create phi
            ValuePhiNode phiNode = (ValuePhiNode) graph.addWithoutUnique(new ValuePhiNode(StampFactory.forKind(JavaKind.Object), mergeNode, phiValues));
            if (replaceUsages) {
                // attach the tail of the old access to the merge node
                FixedNode tail = fixedNode.next();
                // Usages move to the phi before the replacement, as in ReadLowering, so data users
                // read the phi and not the IfNode.
                fixedNode.replaceAtUsages(phiNode);
                fixedNode.setNext(null);
                mergeNode.setNext(tail);
                // replace the old read with the conditional
                fixedNode.replaceAndDelete(ifNode);

                // insert the other nodes
                graph.addBeforeFixed(ifNode, stateNode);

            } else {
                // Nested case: fixedNode is followed by the state load, then the IfNode, and its
                // former successor moves behind the merge, so the diamond sits between them.
                FixedNode tail = fixedNode.next();
                fixedNode.setNext(stateNode);
                graph.addAfterFixed(stateNode, ifNode);
                mergeNode.setNext(tail);
            }

            // add frame state to merge node
            mergeNode.setStateAfter(frameState);

            return phiNode;
        }

        /**
         * The access is the node that gets replaced, and its users receive the outermost phi.
         */
        @Override
        public void lower() {
            // root call: lower the original access and replace it
            lowerFieldAccess(access.object(), (HostedField) access.field(), null, access, true);
        }
    }

    /**
     * A store into a value-graph field is split into nested diamonds on whether each level's value
     * is null, clearing or copying the linked fields and recursing where a linked field is inlined
     * again.
     */
    class ValueWriteLowering extends ValueAccessLowering {

        ValueWriteLowering(StructuredGraph graph, AccessFieldNode node) {
            super(graph, node);
        }

        /**
         * Stores the default of the field's own kind, so a byte state receives 0 and a reference
         * receives null.
         */
        private StoreFieldNode clearField(ValueNode object, HostedField field) {
            // clear object fields (references)
            ValueNode nullValue = (ValueNode) graph.addOrUniqueWithInputs(ConstantNode.defaultForKind(field.getJavaKind()));
            return createStoreField(graph, object, field, nullValue, frameState);
        }

        private StoreFieldNode setFlagField(ValueNode object, HostedField field) {
            ConstantNode flagNode = ConstantNode.forByte(ONE_BYTE, graph);
            return createStoreField(graph, object, field, flagNode, frameState);
        }

        @Override
        protected LogicNode createNullCheck(ValueNode valueNode) {
            // Tests the value being written, not a loaded state; at nested levels this is the
            // inlined field loaded from the enclosing value, or the null constant in a null
            // branch.
            return (LogicNode) graph.addOrUniqueWithInputs(IsNullNode.create(valueNode));
        }

        @Override
        protected ValueNode buildNullValue(BeginNode nullBegin, EndNode nullEnd, ValueNode parentObject, HostedField field, HostedField hostedStateField, ValueNode value) {
            // clear state field (primitive)
            List<StoreFieldNode> storeNodes = new ArrayList<>();
            // field holds the state field here (see the argument order), and the state is cleared
            // only when the accessed field is not a String. It goes before nullEnd first, so it
            // precedes everything added later.
            if (isObjectField(hostedStateField)) {
                StoreFieldNode store = clearField(parentObject, field);
                graph.addBeforeFixed(nullEnd, store);
            }

            // clear object fields (references)
            List<AnalysisField> linkedFields = InlinedFieldRegistry.getInstance().getLinkedFields(hostedStateField.wrapped);
            // gather the "doppelgänger/appendage" nodes
            for (AnalysisField originalField : linkedFields) {
                if (originalField.wrapped instanceof NullStateField) {
                    continue;
                }

                HostedField originalHostedField = universe.lookup(originalField);
                // Primitive linked fields are left as they were; reference fields receive value,
                // which on this path is the null constant passed by lowerFieldAccess.
                if (!originalField.getType().isPrimitive()) {

                    if (!InlinedFieldRegistry.getInstance().hasLinkedFields(originalField)) {
                        // store into slot
                        StoreFieldNode storeNode = createStoreField(graph, parentObject, originalHostedField, value, frameState);
                        storeNodes.add(storeNode);
                    } else {
                        // A field inlined again gets a nested diamond spliced after the node just
                        // before nullEnd, that is after the state clear and any earlier nested
                        // diamonds; the plain stores collected in storeNodes are added after all
                        // of them.
                        lowerFieldAccess(parentObject, originalHostedField, value, (FixedWithNextNode) nullEnd.predecessor(), false);
                    }
                }
            }

            for (StoreFieldNode storeNode : storeNodes) {
                graph.addBeforeFixed(nullEnd, storeNode);
            }
            // a write produces no value
            return null;
        }

        @Override
        protected ValueNode buildObjectValue(BeginNode nonNullBegin, EndNode nonNullEnd, ValueNode parentObject, HostedField field, HostedField hostedStateField, ValueNode value) {
            List<StoreFieldNode> storeNodes = new ArrayList<>();

            List<AnalysisField> linkedFields = InlinedFieldRegistry.getInstance().getLinkedFields(hostedStateField.wrapped);
            // gather the "doppelgänger/appendage" nodes
            for (AnalysisField originalField : linkedFields) {
                if (originalField.wrapped instanceof NullStateField) {
                    continue;
                }

                HostedField originalHostedField = universe.lookup(originalField);
                // The value is read through the wrapper's inlined field, while the holder's own
                // linked field is the store target.
                HostedField splitHostedField = universe.lookup(((InlineFieldWrapper) originalField.wrapped).getInlinedField());

                // load candidate value
                LoadFieldNode loadNode = (LoadFieldNode) graph.addOrUniqueWithInputs(LoadFieldNode.create(null, value, splitHostedField));
                // The load is placed at once, so when a nested diamond is needed, nonNullEnd's
                // predecessor is this load and the nested level tests exactly the value it loaded.
                graph.addBeforeFixed(nonNullEnd, loadNode);

                if (!InlinedFieldRegistry.getInstance().hasLinkedFields(originalField)) {
                    // store into slot
                    StoreFieldNode storeNode = createStoreField(graph, parentObject, originalHostedField, loadNode, frameState);
                    storeNodes.add(storeNode);
                } else {
                    lowerFieldAccess(parentObject, originalHostedField, loadNode, (FixedWithNextNode) nonNullEnd.predecessor(), false);
                }
            }

            for (StoreFieldNode storeNode : storeNodes) {
                graph.addBeforeFixed(nonNullEnd, storeNode);
            }

            // set state field (primitive)
            if (isObjectField(hostedStateField)) {
                // The flag store is the last node in the branch, after every content store and
                // nested diamond.
                StoreFieldNode store = setFlagField(parentObject, field);
                graph.addBeforeFixed(nonNullEnd, store);
            }

            // a write produces no value
            return null;
        }

        /**
         * Recursively lower an access operation.
         *
         * @return always {@code null}, a write produces no value.
         */
        @Override
        protected ValueNode lowerFieldAccess(ValueNode parentObject, HostedField field, ValueNode value, FixedWithNextNode fixedNode, boolean replaceUsages) {
            // get the state field node for the current subclass
            HostedField hostedStateField = findHostedField(wrappedFields, field.wrapped);

            // Every level, the root included, branches on the value itself; the state field only
            // decides which field the builders clear or set.
            LogicNode condition = createNullCheck(value);

            // create blocks
            BeginNode nullBegin = graph.add(new BeginNode());
            EndNode nullEnd = graph.add(new EndNode());
            graph.addAfterFixed(nullBegin, nullEnd);
            // The null branch receives a null object constant as its value; buildNullValue writes
            // it into reference fields and passes it to nested levels.
            buildNullValue(nullBegin, nullEnd, parentObject, hostedStateField, field, ConstantNode.defaultForKind(JavaKind.Object));

            BeginNode nonNullBegin = graph.add(new BeginNode());
            EndNode nonNullEnd = graph.add(new EndNode());
            graph.addAfterFixed(nonNullBegin, nonNullEnd);
            buildObjectValue(nonNullBegin, nonNullEnd, parentObject, hostedStateField, field, value);

            // build condition node
            IfNode ifNode = graph.add(new IfNode(condition, nullBegin, nonNullBegin, ProfileData.BranchProbabilityData.unknown()));
            ifNode.setNodeSourcePosition(sourcePosition);

            // merge the results
            MergeNode mergeNode = graph.add(new MergeNode());
            mergeNode.addForwardEnd(nullEnd);
            mergeNode.addForwardEnd(nonNullEnd);

            if (replaceUsages) {
                // attach the tail of the old access to the merge node
                FixedNode tail = fixedNode.next();
                // Only the root call passes true, and there fixedNode is access, so tail is the
                // access's successor; with no phi, the IfNode only takes the access's place in
                // control flow.
                access.setNext(null);
                mergeNode.setNext(tail);
                // replace the old write with the conditional
                access.replaceAndDelete(ifNode);

            } else {
                FixedNode tail = fixedNode.next();
                // Nested case: fixedNode now leads to the IfNode, and its former successor follows
                // the merge.
                fixedNode.setNext(ifNode);
                mergeNode.setNext(tail);
            }

            // add frame state to merge node
            mergeNode.setStateAfter(frameState);

            return null;
        }

        /**
         * The stored value is the subject of the outermost null test and the source of every
         * copied field.
         */
        @Override
        public void lower() {
            // root lowering call
            lowerFieldAccess(access.object(), (HostedField) access.field(), ((StoreFieldNode) access).value(), access, true);
        }
    }
}
