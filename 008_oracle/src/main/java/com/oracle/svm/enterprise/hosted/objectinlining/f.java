/*
 * Flattens chosen object-typed instance fields into their declaring class during native-image
 * analysis. Each replaced parent field gets wrapper fields for the leaf fields of its type, plus a
 * byte state field unless the type is String. duringAnalysis runs the value-field pass and then
 * the value-graph pass on every analysis iteration, and requests another iteration when the
 * universe grew. Both passes record replacements in pending maps, and applyPending moves them into
 * the applied maps that collectLeafFields reads. afterAnalysis drops parents that fail
 * checkInlinable and hands the primary and state-field splits to InlinedFieldRegistry, which
 * beforeAnalysis installs as an image singleton.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.config.HybridLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import jdk.vm.ci.meta.ResolvedJavaField;

import jdk.graal.compiler.debug.DebugContext;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
class f implements InternalFeature {

    /**
     * Holds the hosted ObjectInlining switch, which defaults to true; duringAnalysis inlines only
     * when it is set and the optimization level is O2.
     */
    public static class ObjectInliningFeatureOptions {
        public static final HostedOptionKey<Boolean> ObjectInlining = new HostedOptionKey<>(true);
    }

    /**
     * Applied replacements map each replaced parent field to the wrappers standing in for its leaf
     * fields. A key here is never a candidate again, and collectLeafFields expands it instead of
     * returning it.
     */
    private final Map<AnalysisField, List<AnalysisField>> inlinedFields = new HashMap<>();
    /*
     * Inlining happens in cycles. We temporarily store new fields inside pending maps so
     * methods can iterate over leafFields and modify them afterwards.
     */
    private final Map<AnalysisField, List<AnalysisField>> pendingInlinedFields = new HashMap<>();
    /**
     * Applied map from a declaring type to the parent fields replaced in it; registerInlinedFields
     * uses it to tell nested parents from final leaves.
     */
    private final Map<AnalysisType, List<AnalysisField>> inlinedFieldsByType = new HashMap<>();
    private final Map<AnalysisType, List<AnalysisField>> pendingInlinedFieldsByType = new HashMap<>();
    /**
     * Applied map from a replaced parent field to its byte state field; String parents have no
     * entry.
     */
    private final Map<AnalysisField, AnalysisField> stateFields = new HashMap<>();
    private final Map<AnalysisField, AnalysisField> pendingStateFields = new HashMap<>();

    /*
     *  Graph conflict fields cannot be inlined because they contain a @ValueGraph child.
     */
    private final Set<AnalysisField> graphConflictFields = new HashSet<>();
    /**
     * Caches parents that hasValueChild found to contain a nested value or value-graph field. Only
     * positive results are kept, so a field without a conflict is searched again on each call.
     */
    private final Set<AnalysisField> valueConflictFields = new HashSet<>();

    /**
     * Reads only the applied maps, so replacements made earlier in the same cycle are not visible.
     * Example: if a type has fields p and q, and p was replaced by wrappers w1 and w2 with state
     * field s, the result is [s, w1, w2, q]. A wrapper that was itself replaced is queued and
     * expanded the same way.
     */
    private AnalysisField[] collectLeafFields(AnalysisType type, boolean includeSuperclass) {
        List<AnalysisField> output = new ArrayList<>();
        Queue<AnalysisField> queue = new ArrayDeque<>();
        Arrays.stream(type.getInstanceFields(includeSuperclass)).forEach(field -> queue.add((AnalysisField) field));
        /*
         * Iterative traversal collecting the leaf fields of a type: fields that were already
         * inlined are replaced by their state field and inlined fields.
         */
        while (!queue.isEmpty()) {
            AnalysisField field = queue.poll();
            if (this.inlinedFields.containsKey(field)) {
                if (this.stateFields.containsKey(field)) {
                    output.add(this.stateFields.get(field));
                }
                for (AnalysisField f : this.inlinedFields.get(field)) {
                    if (this.inlinedFields.containsKey(f)) {
                        queue.add(f);
                    } else {
                        output.add(f);
                    }
                }
                continue;
            }
            // A field that inlinedFieldsByType lists as replaced in this type is dropped even when
            // it has no entry in inlinedFields.
            if (this.inlinedFieldsByType.containsKey(type) && this.inlinedFieldsByType.get(type).contains(field)) {
                continue;
            }
            output.add(field);
        }
        return output.toArray(new AnalysisField[0]);
    }

    /**
     * Rejects a field at the first failing rule: its type has subtypes, or is an array,
     * annotation, primitive or hybrid type, or the field is static, volatile, unsafe-accessed or
     * JNI-accessed. The reason is logged at level 3 only when verbose is false; afterAnalysis
     * passes true, so its scan logs none of these reasons.
     */
    private static boolean checkInlinable(DebugContext debug, AnalysisField field, boolean verbose) {
        AnalysisType declaringType = field.getDeclaringClass();
        AnalysisType fieldType = field.getType();

        if (fieldType.hasSubTypes()) {
            if (!verbose) {
                debug.log(3, "Field %s with subtypes marked for inlining. Only final or proved final fields can be inlined.", field);
            }
            return false;
        } else if (fieldType.isArray()) {
            if (!verbose) {
                debug.log(3, "Field %s of array type was marked for inlining. Arrays cannot be inlined.", field);
            }
            return false;
        } else if (fieldType.isAnnotation()) {
            if (!verbose) {
                debug.log(3, "Field %s inside annotion type %s was marked for inlining. Annotation fields cannot be inlined.", field, declaringType);
            }
            return false;
        } else if (fieldType.isPrimitive()) {
            if (!verbose) {
                debug.log(3, "Field %s of primitive type was marked for inlining. Primitives cannot be inlined.", field);
            }
            return false;
        }

        if (HybridLayout.isHybrid(fieldType)) {
            if (!verbose) {
                debug.log(3, "Field %s was marked for inlining but has a hybrid type. Hybrid objects cannot be inlined.", field);
            }
            return false;
        }

        if (field.isStatic()) {
            if (!verbose) {
                debug.log(3, "Field %s is static. Inlining candidates cannot be static.", field);
            }
            return false;
        } else if (field.isVolatile()) {
            if (!verbose) {
                debug.log(3, "Field %s is volatile. Inlining candidates cannot be volatile.", field);
            }
            return false;
        } else if (field.isUnsafeAccessed()) {
            if (!verbose) {
                debug.log(3, "Field %s is unsafe accessed. Inlining candidates cannot be unsafe accessed.", field);
            }
            return false;
        } else if (field.isJNIAccessed()) {
            if (!verbose) {
                debug.log(3, "Field %s is JNI accessed. Inlining candidates cannot be JNI accessed.", field);
            }
            return false;
        }

        return true;
    }

    /**
     * Parents that were already replaced are rejected first, so repeated analysis iterations never
     * replace a field twice. For a non-leaf field, a mutable type passes only if
     * allowsMutableInlining accepts the field. When isLeafField is true that test is skipped, and
     * checkInlinable decides the rest.
     */
    private boolean isInlineCandidate(DebugContext debug, AnalysisField field, boolean isLeafField) {
        if (this.inlinedFields.containsKey(field)) {
            return false;
        }

        if (!isLeafField) {
            if (!f.isImmutableType(field.getType()) && !b.getInstance().allowsMutableInlining(field)) {
                debug.log(3, "Field %s is mutable but mutable inlining is not enabled.", field);
                return false;
            }
        }

        return checkInlinable(debug, field, false);
    }

    /**
     * Returns true if the type is String or all of its instance fields, including inherited ones,
     * are final.
     */
    public static boolean isImmutableType(AnalysisType fieldType) {
        // String is accepted before any field scan. Otherwise a single non-final field, declared
        // or inherited, makes the type mutable, and a type with no instance fields counts as
        // immutable.
        if (fieldType.getJavaClass().equals(String.class)) {
            return true;
        }
        for (ResolvedJavaField field : fieldType.getInstanceFields(true)) {
            if (!((AnalysisField) field).isFinal()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the leaf fields of the field's type, so replacements already applied there are seen
     * through. A hit is cached in graphConflictFields; a miss is recomputed on each call.
     */
    private boolean hasGraphChild(DebugContext debug, AnalysisField field) {
        if (this.graphConflictFields.contains(field)) {
            return true;
        }
        AnalysisType fieldType = field.getType();
        for (AnalysisField leaf : collectLeafFields(fieldType, true)) {
            if (b.getInstance().isValueGraphField(leaf)) {
                debug.log(3, "Parent field (%s) cannot be inlined with a @ValueGraph child (%s) field.", field, leaf);
                this.graphConflictFields.add(field);
                return true;
            }
        }
        return false;
    }

    private boolean canInlineValueField(DebugContext debug, AnalysisField field) {
        if (!b.getInstance().isValueField(field)) {
            return false;
        }
        if (hasGraphChild(debug, field)) {
            return false;
        }
        return this.isInlineCandidate(debug, field, false);
    }

    /**
     * Unlike hasGraphChild, this walks the declared instance fields of nested types rather than
     * leaf fields, so applied replacements are not consulted. Example: for a field of type A,
     * where A has a field x of type B and B has a value field y, x is checked first, then y is
     * found and the parent is cached.
     */
    private boolean hasValueChild(DebugContext debug, AnalysisField field) {
        if (this.valueConflictFields.contains(field)) {
            return true;
        }
        // Breadth-first search over all nested field types. A visited set ensures each field is
        // examined only once, even when a type reaches itself again through fields.
        Queue<AnalysisField> queue = new ArrayDeque<>();
        Set<AnalysisField> visited = new HashSet<>();
        AnalysisType fieldType = field.getType();
        Arrays.stream(fieldType.getInstanceFields(true)).forEach(f -> queue.add((AnalysisField) f));
        while (!queue.isEmpty()) {
            AnalysisField f = queue.remove();
            if (!visited.add(f)) {
                continue;
            }
            if (b.getInstance().isValueField(f) || b.getInstance().isValueGraphField(f)) {
                debug.log(3, "Parent field (%s) cannot be inlined with a @ValueField or @ValueGraph child (%s) field.", field, f);
                this.valueConflictFields.add(field);
                return true;
            }
            AnalysisType type = f.getType();
            Arrays.stream(type.getInstanceFields(true)).forEach(i -> queue.add((AnalysisField) i));
        }
        return false;
    }

    private boolean canInlineValueGraphField(DebugContext debug, AnalysisField field) {
        if (!b.getInstance().isValueGraphField(field)) {
            return false;
        }
        if (hasValueChild(debug, field)) {
            return false;
        }
        return this.isInlineCandidate(debug, field, false);
    }

    /**
     * True when some leaf field of the field's type could itself be inlined as a value field,
     * which means the parent must wait until that child has been replaced.
     */
    private boolean hasInlinableChild(DebugContext debug, AnalysisField field) {
        AnalysisType type = field.getType();
        AnalysisField[] fields = this.collectLeafFields(type, true);
        for (AnalysisField f : fields) {
            if (canInlineValueField(debug, f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends each list in mapA to mapB's list for the same key. For a new key, mapB takes mapA's
     * list object itself, so clearing mapA afterwards removes only its entries and keeps the moved
     * lists.
     */
    private static <K, V> void mergeInto(Map<K, List<V>> mapA, Map<K, List<V>> mapB) {
        for (Map.Entry<K, List<V>> entry : mapA.entrySet()) {
            if (mapB.containsKey(entry.getKey())) {
                mapB.get(entry.getKey()).addAll(mapA.get(entry.getKey()));
            } else {
                mapB.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Ends a cycle by making pending replacements visible to collectLeafFields and
     * isInlineCandidate, then empties the pending maps. Calling it between rounds is what lets a
     * parent see its children's replacements.
     */
    private void applyPending() {
        mergeInto(this.pendingInlinedFields, this.inlinedFields);
        mergeInto(this.pendingInlinedFieldsByType, this.inlinedFieldsByType);
        this.stateFields.putAll(this.pendingStateFields);
        this.pendingInlinedFields.clear();
        this.pendingInlinedFieldsByType.clear();
        this.pendingStateFields.clear();
    }

    /**
     * Inlines value fields bottom-up. Example: A.b has type B, and B.c is an inlinable value field
     * with no inlinable children. In the first pass B.c is replaced and A.b is queued. After
     * applyPending, B's leaves no longer contain B.c, so A.b is replaced in a later round once
     * none of those leaves passes canInlineValueField.
     */
    private void inlineFields(DebugContext debug, AnalysisMetaAccess metaAccess, AnalysisUniverse universe, Collection<AnalysisField> candidates) {
        Collection<AnalysisField> processingQueue = new ArrayList<>();
        /*
         * Inline the value fields whose types have no inlinable children. Fields that still have
         * inlinable children are put in the processing queue.
         */
        for (AnalysisField field : candidates) {
            if (this.canInlineValueField(debug, field)) {
                if (this.hasInlinableChild(debug, field)) {
                    processingQueue.add(field);
                    continue;
                }
                AnalysisType declaringClass = field.getDeclaringClass();
                AnalysisField[] leaves = this.collectLeafFields(field.getType(), true);
                replaceWithInlined(debug, metaAccess, universe, declaringClass, field, leaves);
            }
        }
        this.applyPending();

        /*
         * Repeatedly inline the queued fields whose children no longer contain inlinable fields,
         * until no new fields are inlined.
         */
        while (!processingQueue.isEmpty()) {
            Collection<AnalysisField> done = new ArrayList<>();
            for (AnalysisField field : processingQueue) {
                if (!this.hasInlinableChild(debug, field)) {
                    done.add(field);
                    AnalysisType declaringClass = field.getDeclaringClass();
                    AnalysisField[] leaves = this.collectLeafFields(field.getType(), true);
                    replaceWithInlined(debug, metaAccess, universe, declaringClass, field, leaves);
                }
            }
            // Fields replaced in this round leave the queue, and the rest wait until applyPending
            // exposes this round's replacements.
            processingQueue.removeAll(done);
            this.applyPending();
            // If a round replaced nothing, later rounds would see the same maps and also replace
            // nothing, so the loop stops instead of spinning.
            if (done.isEmpty() && !processingQueue.isEmpty()) {
                /*
                 * No progress: the remaining fields form a cycle and cannot be inlined.
                 */
                debug.log(3, "Found cyclic data structure that cannot be inlined. Fields included are:");
                for (AnalysisField field : processingQueue) {
                    debug.log(3, "\t%s", field);
                }
                break;
            }
        }
    }

    /**
     * Collects the current leaf fields of a type that pass isInlineCandidate; when isLeafField is
     * true the mutability test is skipped.
     */
    private List<AnalysisField> getInlinableFields(DebugContext debug, AnalysisType type, boolean isLeafField) {
        List<AnalysisField> fields = new ArrayList<>();
        for (AnalysisField field : collectLeafFields(type, true)) {
            if (isInlineCandidate(debug, field, isLeafField)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private void inlineValueGraphFields(DebugContext debug, AnalysisMetaAccess metaAccess, AnalysisUniverse universe, Collection<AnalysisField> candidates) {

        for (AnalysisField f : candidates) {
            if (this.canInlineValueGraphField(debug, f)) {
                AnalysisType parentType = f.getDeclaringClass();
                // The result of allowsMutableInlining on f is passed as isLeafField, so when it
                // holds the nested fields are not tested for immutability.
                boolean isLeafField = b.getInstance().allowsMutableInlining(f);
                List<AnalysisField> toReplace;
                // The snapshot is taken before f is replaced, so removeAll below keeps only fields
                // produced by this expansion.
                List<AnalysisField> originalFields = Arrays.asList(collectLeafFields(parentType, true));
                toReplace = new ArrayList<>();
                toReplace.add(f);
                while (!toReplace.isEmpty()) {
                    /*
                     * Inline the pending fields, then continue with the inlinable fields of the
                     * parent type that were not among its original leaf fields.
                     */
                    for (AnalysisField leaf : toReplace) {
                        AnalysisField[] leafFields = collectLeafFields(leaf.getType(), true);
                        replaceWithInlined(debug, metaAccess, universe, parentType, leaf, leafFields);
                    }
                    this.applyPending();
                    toReplace = getInlinableFields(debug, parentType, isLeafField);
                    toReplace.removeAll(originalFields);
                }
            }
        }
    }

    @Override
    public void duringAnalysis(Feature.DuringAnalysisAccess access) {
        FeatureImpl.DuringAnalysisAccessImpl config = (FeatureImpl.DuringAnalysisAccessImpl) access;
        AnalysisUniverse universe = config.getUniverse();
        AnalysisMetaAccess metaAccess = config.getMetaAccess();
        Collection<AnalysisField> fields = universe.getFields();
        DebugContext debug = config.getDebugContext();
        int typeCount = universe.getTypes().size();
        int methodCount = universe.getMethods().size();
        int fieldCount = fields.size();
        if (SubstrateOptions.optimizationLevel() == SubstrateOptions.OptimizationLevel.O2 && ObjectInliningFeatureOptions.ObjectInlining.getValue()) {
            try (DebugContext.Scope scope = debug.scope("ObjectInlining (during analysis)")) {
                this.inlineFields(debug, metaAccess, universe, fields);
                this.inlineValueGraphFields(debug, metaAccess, universe, fields);
                // New types, methods or fields require another analysis iteration.
                if (typeCount != universe.getTypes().size() || methodCount != universe.getMethods().size() || fieldCount != universe.getFields().size()) {
                    config.requireAnalysisIteration();
                }
            }
        }
    }

    /**
     * Scans every replacement list linearly and returns true when the field is a wrapper produced
     * for some parent.
     */
    private boolean isInlinedChild(AnalysisField field) {
        for (Map.Entry<AnalysisField, List<AnalysisField>> entry : this.inlinedFields.entrySet()) {
            if (entry.getValue().contains(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers primary splits for top-level parents only, because isInlinedChild skips wrappers
     * that were themselves replaced. Each list is flattened: a child listed in inlinedFieldsByType
     * for the parent's declaring type is expanded into its own inlined fields, so addPrimarySplits
     * receives only final wrappers.
     */
    public void registerInlinedFields(DebugContext debug) {
        for (Map.Entry<AnalysisField, List<AnalysisField>> entry : this.inlinedFields.entrySet()) {
            AnalysisField parentField = entry.getKey();
            AnalysisType parentType = parentField.getDeclaringClass();
            if (isInlinedChild(parentField)) {
                continue;
            }
            List<AnalysisField> fields = new ArrayList<>();
            Queue<AnalysisField> queue = new ArrayDeque<>(entry.getValue());
            while (!queue.isEmpty()) {
                AnalysisField nextField = queue.poll();
                if (this.inlinedFieldsByType.get(parentType).contains(nextField)) {
                    queue.addAll(this.inlinedFields.get(nextField));
                    continue;
                }
                fields.add(nextField);
                debug.log(3, "adding inlined field %s", nextField.getName());
            }
            InlinedFieldRegistry.getInstance().addPrimarySplits(parentType, parentField, fields);
            debug.log(3, "removing parent field %s", parentField);
        }
    }

    /**
     * For each top-level parent, gathers its state field and the state fields of nested replaced
     * wrappers reached through inlinedFields. A field without a state field, such as a String
     * parent, contributes nothing, and its children are not visited.
     */
    public void registerStateFields(DebugContext debug) {
        Queue<AnalysisField> queue;

        for (Map.Entry<AnalysisField, AnalysisField> entry : this.stateFields.entrySet()) {
            AnalysisField parentField = entry.getKey();
            AnalysisType parentType = parentField.getDeclaringClass();
            if (isInlinedChild(parentField)) {
                continue;
            }
            List<AnalysisField> fields = new ArrayList<>();
            queue = new ArrayDeque<>();
            queue.add(parentField);
            while (!queue.isEmpty()) {
                AnalysisField nextField = queue.poll();
                if (this.stateFields.containsKey(nextField)) {
                    AnalysisField child = this.stateFields.get(nextField);
                    fields.add(child);
                    debug.log(3, "adding state field %s", child);
                    if (this.inlinedFields.containsKey(nextField)) {
                        queue.addAll(this.inlinedFields.get(nextField));
                    }
                }
            }
            InlinedFieldRegistry.getInstance().addSecondarySplits(parentType, parentField, fields);
        }
    }

    @Override
    public void beforeAnalysis(Feature.BeforeAnalysisAccess access) {
        ImageSingletons.add(InlinedFieldRegistry.class, new InlinedFieldRegistry());
    }

    @Override
    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
        FeatureImpl.AfterAnalysisAccessImpl config = (FeatureImpl.AfterAnalysisAccessImpl) access;
        DebugContext debug = config.getDebugContext();

        try (DebugContext.Scope scope = debug.scope("ObjectInlining (after analysis)")) {
            // Diagnostics run only at log level 4. Reachable fields that pass checkInlinable, have
            // an immutable type and were not replaced are reported; class names are in internal
            // form, hence the L prefix.
            if (debug.isLogEnabled(4)) {
                for (AnalysisField field : config.getUniverse().getFields()) {
                    if (field.getDeclaringClass().getName().startsWith("Lcom/oracle/svm") ||
                            field.getDeclaringClass().getName().startsWith("Ljdk") ||
                            field.getDeclaringClass().getName().startsWith("Lsun") ||
                            field.getDeclaringClass().getName().startsWith("Lorg/graalvm")) {
                        // Fields of JDK and GraalVM classes are not reported.
                        continue;
                    }
                    if (f.checkInlinable(debug, field, true)) {
                        if (!this.inlinedFields.containsKey(field) && field.getType().isReachable() && isImmutableType(field.getType())) {
                            debug.log(4, "Parent field (%s.%s) of type %s is immutable but is not marked for inlining.", field.getDeclaringClass().toJavaName(true), field.getName(),
                                    field.getType().getName());
                        }
                    }
                }
            }
            // Removal must come before both registrations so that dropped parents get neither
            // splits nor state fields.
            this.removeNonInlinable(debug);
            this.registerInlinedFields(debug);
            this.registerStateFields(debug);
        }
    }

    /**
     * Removes the parent from the applied maps and clears its registry links. The pending maps are
     * already empty here because each pass ends with applyPending.
     */
    private void removeField(AnalysisField field) {
        this.inlinedFields.remove(field);
        this.inlinedFieldsByType.get(field.getDeclaringClass()).remove(field);
        this.stateFields.remove(field);
        InlinedFieldRegistry.getInstance().clearLinkedFields(field);
    }

    /**
     * Re-checks the applied parents with checkInlinable once analysis has finished. Failures are
     * gathered first because removing keys while iterating inlinedFields.keySet() would throw
     * ConcurrentModificationException.
     */
    private void removeNonInlinable(DebugContext debug) {
        List<AnalysisField> agenda = new ArrayList<>();

        for (AnalysisField field : this.inlinedFields.keySet()) {
            if (!checkInlinable(debug, field, false)) {
                agenda.add(field);
            }
        }
        for (AnalysisField t : agenda) {
            this.removeField(t);
        }
    }

    /**
     * Looks up a byte-typed NullStateField tied to the parent and copies the parent's access infos
     * onto it. It then links the field to the parent in the registry and records it only in
     * pendingStateFields until applyPending runs.
     */
    private void createStateField(DebugContext debug, AnalysisMetaAccess metaAccess, AnalysisUniverse universe, AnalysisField field) {
        AnalysisField nullField = universe.lookup(new NullStateField(metaAccess.lookupJavaType(byte.class), field));
        nullField.copyAccessInfos(field);
        InlinedFieldRegistry.getInstance().addLinkedField(field, nullField);
        pendingStateFields.put(field, nullField);
        debug.log(3, "\t\t%s", nullField.getName());
    }

    /**
     * Each leaf becomes an InlineFieldWrapper over (parent, leaf) looked up in the universe, whose
     * access infos start from the leaf and are intersected with the parent's. Example: a parent
     * whose type has leaves x and y yields one state field and two wrappers. A String parent gets
     * no state field, and its int leaves are skipped.
     */
    private void replaceWithInlined(DebugContext debug, AnalysisMetaAccess metaAccess, AnalysisUniverse universe, AnalysisType parentType, AnalysisField parentField, AnalysisField[] leafFields) {
        boolean isParentString = parentField.getType().getJavaClass().equals(String.class);
        List<AnalysisField> inlinedFields = new ArrayList<>();
        debug.log(3, "replacing %s.%s by", parentType.toJavaName(true), parentField.getName());
        if (!isParentString) {
            /*
             * Every parent field except a String gets a byte state field.
             */
            this.createStateField(debug, metaAccess, universe, parentField);
        }
        for (AnalysisField field : leafFields) {
            if (isParentString && field.getType().getJavaClass().equals(int.class)) {
                /*
                 * For String parents, int fields are not inlined.
                 */
            } else {
                InlineFieldWrapper wrapper = new InlineFieldWrapper(parentField, field);
                AnalysisField replacementField = universe.lookup(wrapper);
                replacementField.copyAccessInfos(field);
                replacementField.intersectAccessInfos(parentField);
                inlinedFields.add(replacementField);
                debug.log(3, "\t\t%s", replacementField.getName());
            }
        }
        InlinedFieldRegistry.getInstance().linkFields(parentField, inlinedFields);

        /*
         * The new fields are recorded in the pending maps; applyPending() moves them to the
         * inlinedFields and inlinedFieldsByType maps later.
         */
        if (!this.pendingInlinedFields.containsKey(parentField)) {
            this.pendingInlinedFields.put(parentField, new ArrayList<>());
        }
        this.pendingInlinedFields.get(parentField).addAll(inlinedFields);
        if (!this.pendingInlinedFieldsByType.containsKey(parentType)) {
            this.pendingInlinedFieldsByType.put(parentType, new ArrayList<>());
        }
        this.pendingInlinedFieldsByType.get(parentType).add(parentField);
    }

}
