/*
 * Flattens object-typed fields into the objects that hold them during native-image analysis. On
 * each analysis round, fields marked as value fields are replaced by one synthetic child field per
 * field of their type. Each also gets a byte state field, except String parents, and inner value
 * fields are inlined before the fields that contain them. Value-graph fields are then expanded
 * transitively into their declaring type. New entries go to the pending maps and reach the
 * committed maps, which flattenInstanceFields and the candidate checks read, only through
 * commitPending. After analysis, parents that now fail the candidate checks are dropped, and the
 * remaining top-level parents are registered with InliningMetadata together with their leaf
 * children and state fields.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.hosted.FeatureImpl;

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

import jdk.graal.compiler.debug.DebugContext;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Runs automatically during the build. beforeAnalysis has to run first, because later steps reach
 * the InliningMetadata singleton that it registers.
 */
@AutomaticFeature
class ObjectInliningFeature2 implements InternalFeature {

    public static class Options {
        /**
         * The same key as the enterprise option. duringAnalysis does nothing unless it is on.
         */
        public static final HostedOptionKey<Boolean> ObjectInlining = SubstrateEnterpriseOptions.ObjectInlining;
    }

    /* Map a parent (outer) field into a list of child (inlined) fields */
    private final Map<AnalysisField, List<AnalysisField>> inlinedFields = new HashMap<>();
    /* Map a parent (outer) field into a list of pending child (inlined) fields */
    private final Map<AnalysisField, List<AnalysisField>> pendingInlinedFields = new HashMap<>();
    /* Index inlined parent fields by the type they are inlined into */
    private final Map<AnalysisType, List<AnalysisField>> inlinedFieldsByType = new HashMap<>();
    /* Index pending inlined parent fields by the type they are inlined into */
    private final Map<AnalysisType, List<AnalysisField>> pendingInlinedFieldsByType = new HashMap<>();
    /* Map a parent (outer) field into a state field */
    private final Map<AnalysisField, AnalysisField> stateFields = new HashMap<>();
    /* Map a parent (outer) field into a pending state field */
    private final Map<AnalysisField, AnalysisField> pendingStateFields = new HashMap<>();

    /* Set of parent (outer) field already identified has having a graph child (inlined) field */
    private final Set<AnalysisField> graphChildParents = new HashSet<>();
    /* Set of parent (outer) field already identified has having a value descendant field */
    private final Set<AnalysisField> valueDescendantParents = new HashSet<>();

    /**
     * Expands the instance fields of type, breadth first, into what the object holds after the
     * committed inlining. A committed parent is replaced by its state field, if it has one,
     * followed by its children, and a child that is itself a parent is queued and expanded the
     * same way. Example: type has int x and B b, and b was inlined as [b.p, b.q] with state field
     * s; the result is x, s, b.p, b.q. Pending entries are ignored.
     */
    private AnalysisField[] flattenInstanceFields(AnalysisType type, boolean includeSuper) {
        List<AnalysisField> fields = new ArrayList<>();
        Queue<AnalysisField> worklist = new ArrayDeque<>(Arrays.asList(type.getInstanceFields(includeSuper)));
        while (!worklist.isEmpty()) {
            AnalysisField field = worklist.poll();
            if (inlinedFields.containsKey(field)) {
                /* Field is already being inlined */
                if (stateFields.containsKey(field)) {
                    fields.add(stateFields.get(field));
                }
                for (AnalysisField child : inlinedFields.get(field)) {
                    if (inlinedFields.containsKey(child)) {
                        /* Child is itself being inlined */
                        worklist.add(child);
                    } else {
                        /* Child is not being inlined */
                        fields.add(child);
                    }
                }
            } else if (!inlinedFieldsByType.containsKey(type) || !inlinedFieldsByType.get(type).contains(field)) {
                // Reached only for fields that are not committed parents. A field listed in the
                // index for this type is left out, so a field recorded as inlined into it never
                // shows up as a plain field.
                fields.add(field);
            }
        }
        return fields.toArray(new AnalysisField[0]);
    }

    /*
     * Determines if a given field can be inlined. It can be inlined if
     * (1) it does not have subtypes
     * (2) it is not an array, annotation or primitive type
     * (3) it is not static
     * (4) it is not volatile
     * (5) it is not unsafe accessed
     * (6) it is not JNI accessed
     */
    private static boolean checkInlineCandidate(DebugContext debugContext, AnalysisField field, boolean ignoreMutableCheck) {
        // ignoreMutableCheck only silences the log messages here; the checks run the same either
        // way, and the first one that fails decides the result.
        AnalysisType declaringClass = field.getDeclaringClass();
        AnalysisType fieldType = field.getType();
        // Children are built from the fields of this one declared type, so a subtype instance with
        // extra fields would have nowhere to put them.
        if (fieldType.hasSubTypes()) {
            if (!ignoreMutableCheck) {
                debugContext.log(DebugContext.VERBOSE_LEVEL, "Field %s with subtypes marked for inlining. Only final or proved final fields can be inlined.", field);
            }
            return false;
        }
        if (fieldType.isArray()) {
            if (!ignoreMutableCheck) {
                debugContext.log(DebugContext.VERBOSE_LEVEL, "Field %s of array type was marked for inlining. Arrays cannot be inlined.", field);
            }
            return false;
        }
        if (fieldType.isAnnotation()) {
            if (!ignoreMutableCheck) {
                debugContext.log(DebugContext.VERBOSE_LEVEL, "Field %s inside annotion type %s was marked for inlining. Annotation fields cannot be inlined.", field, declaringClass);
            }
            return false;
        }
        if (fieldType.isPrimitive()) {
            if (!ignoreMutableCheck) {
                debugContext.log(DebugContext.VERBOSE_LEVEL, "Field %s of primitive type was marked for inlining. Primitives cannot be inlined.", field);
            }
            return false;
        }
        if (field.isStatic()) {
            if (!ignoreMutableCheck) {
                debugContext.log(DebugContext.VERBOSE_LEVEL, "Field %s is static. Inlining candidates cannot be static.", field);
            }
            return false;
        }
        if (field.isVolatile()) {
            if (!ignoreMutableCheck) {
                debugContext.log(DebugContext.VERBOSE_LEVEL, "Field %s is volatile. Inlining candidates cannot be volatile.", field);
            }
            return false;
        }
        if (field.isUnsafeAccessed()) {
            if (!ignoreMutableCheck) {
                debugContext.log(DebugContext.VERBOSE_LEVEL, "Field %s is unsafe accessed. Inlining candidates cannot be unsafe accessed.", field);
            }
            return false;
        }
        if (field.isJNIAccessed()) {
            if (!ignoreMutableCheck) {
                debugContext.log(DebugContext.VERBOSE_LEVEL, "Field %s is JNI accessed. Inlining candidates cannot be JNI accessed.", field);
            }
            return false;
        }
        return true;
    }

    /**
     * Puts two checks before the structural ones. A field that is already a committed parent is
     * refused, which keeps later analysis rounds from inlining it again. Unless ignoreMutableCheck
     * is set, the field's type must also be immutable or the field must allow mutable inlining.
     * The structural checks then always run with logging on.
     */
    private boolean isInlineCandidate(DebugContext debugContext, AnalysisField field, boolean ignoreMutableCheck) {
        if (inlinedFields.containsKey(field)) {
            return false;
        }
        if (!ignoreMutableCheck && !isImmutableType(field.getType()) && !ObjectInliningFeature.getInstance().isInlinableMutableField(field)) {
            debugContext.log(DebugContext.VERBOSE_LEVEL, "Field %s is mutable but mutable inlining is not enabled.", field);
            return false;
        }
        return checkInlineCandidate(debugContext, field, false);
    }

    /**
     * Immutable here means every instance field, inherited ones included, is final, so a type with
     * no instance fields counts as immutable. String is matched by class equality, so only String
     * itself gets the exemption.
     */
    public static boolean isImmutableType(AnalysisType fieldType) {
        /* String is considered an immutable type even with non-final fields. */
        if (fieldType.getJavaClass().equals(String.class)) {
            return true;
        }
        for (AnalysisField analysisField : fieldType.getInstanceFields(true)) {
            if (!analysisField.isFinal()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks through the type's fields as already flattened, so children of committed inlined
     * fields are inspected too. Only a positive answer is cached in graphChildParents; a negative
     * one is recomputed on every call.
     */
    private boolean hasGraphChild(DebugContext debugContext, AnalysisField field) {
        if (graphChildParents.contains(field)) {
            return true;
        }
        for (AnalysisField inlinedField : flattenInstanceFields(field.getType(), true)) {
            if (ObjectInliningFeature.getInstance().isValueGraphField(inlinedField)) {
                debugContext.log(DebugContext.VERBOSE_LEVEL, "Parent field (%s) cannot be inlined with a @ValueGraph child (%s) field.", field, inlinedField);
                graphChildParents.add(field);
                return true;
            }
        }
        return false;
    }

    /**
     * A value field qualifies only if its flattened type holds no value-graph field and it passes
     * isInlineCandidate with the mutability check on.
     */
    private boolean isValueFieldCandidate(DebugContext debugContext, AnalysisField field) {
        if (!ObjectInliningFeature.getInstance().isValueField(field)) {
            return false;
        }
        if (hasGraphChild(debugContext, field)) {
            return false;
        }
        return isInlineCandidate(debugContext, field, false);
    }

    /**
     * Unlike hasGraphChild, this walks the declared instance fields of the type and of every field
     * type reached from it, breadth first. visited is seeded with the first level and lets each
     * field be queued at most once, so self-referencing types such as a node holding a node still
     * end the walk. Only positive results are cached.
     */
    private boolean hasValueDescendant(DebugContext debugContext, AnalysisField field) {
        if (valueDescendantParents.contains(field)) {
            return true;
        }
        Queue<AnalysisField> worklist = new ArrayDeque<>(Arrays.asList(field.getType().getInstanceFields(true)));
        Set<AnalysisField> visited = new HashSet<>(worklist);
        while (!worklist.isEmpty()) {
            AnalysisField child = worklist.remove();
            if (ObjectInliningFeature.getInstance().isValueField(child) || ObjectInliningFeature.getInstance().isValueGraphField(child)) {
                debugContext.log(DebugContext.VERBOSE_LEVEL, "Parent field (%s) cannot be inlined with a @ValueField or @ValueGraph child (%s) field.", field, child);
                valueDescendantParents.add(field);
                return true;
            }
            for (AnalysisField descendant : child.getType().getInstanceFields(true)) {
                if (visited.add(descendant)) {
                    worklist.add(descendant);
                }
            }
        }
        return false;
    }

    /**
     * Refused when any field reachable below it is marked as a value or value-graph field;
     * otherwise it has to pass isInlineCandidate.
     */
    private boolean isValueGraphCandidate(DebugContext debugContext, AnalysisField field) {
        if (!ObjectInliningFeature.getInstance().isValueGraphField(field)) {
            return false;
        }
        if (hasValueDescendant(debugContext, field)) {
            return false;
        }
        return isInlineCandidate(debugContext, field, false);
    }

    /**
     * True while some flattened field of the type is still a value-field candidate. inlineFields
     * uses this to inline inner fields first, because a parent's children are copied from its
     * type's flattened fields at the moment it is inlined.
     */
    private boolean hasInlinableChild(DebugContext debugContext, AnalysisField field) {
        AnalysisField[] fields = flattenInstanceFields(field.getType(), true);
        for (AnalysisField inlinedField : fields) {
            if (isValueFieldCandidate(debugContext, inlinedField)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends each pending list to the committed list with the same key. A new key takes the
     * pending list object itself, which stays intact because commitPending clears only the pending
     * map, not its lists.
     */
    private static <K, V> void mergePending(Map<K, List<V>> pending, Map<K, List<V>> inlined) {
        for (Map.Entry<K, List<V>> pendingField : pending.entrySet()) {
            if (inlined.containsKey(pendingField.getKey())) {
                inlined.get(pendingField.getKey()).addAll(pending.get(pendingField.getKey()));
            } else {
                inlined.put(pendingField.getKey(), pendingField.getValue());
            }
        }
    }

    /**
     * Must follow each batch of replaceWithInlined calls. flattenInstanceFields and the candidate
     * checks read only committed maps, so before this the new children stay invisible and the same
     * parent still looks inlinable.
     */
    private void commitPending() {
        mergePending(pendingInlinedFields, inlinedFields);
        mergePending(pendingInlinedFieldsByType, inlinedFieldsByType);
        stateFields.putAll(pendingStateFields);
        pendingInlinedFields.clear();
        pendingInlinedFieldsByType.clear();
        pendingStateFields.clear();
    }

    /**
     * The first pass inlines every value-field candidate whose type holds no further candidate and
     * defers the rest. Each later round inlines the deferred fields whose inner candidates are all
     * committed. Example: A.b has type B, and B.c is also a value field. In the first pass B.c is
     * inlined and A.b waits; after the commit, B flattens to c's state and children, so A.b is
     * inlined in the next round with those.
     */
    private void inlineFields(DebugContext debugContext, AnalysisMetaAccess metaAccess, AnalysisUniverse universe, Collection<AnalysisField> fields) {
        /* Inline field candidates. Iterate to handle nested inlining. */
        Collection<AnalysisField> worklist = new ArrayList<>();
        for (AnalysisField field : fields) {
            if (isValueFieldCandidate(debugContext, field)) {
                if (hasInlinableChild(debugContext, field)) {
                    worklist.add(field);
                } else {
                    replaceWithInlined(debugContext, metaAccess, universe, field.getDeclaringClass(), field, flattenInstanceFields(field.getType(), true));
                }
            }
        }
        // Committing here lets hasInlinableChild see the fields inlined in the first pass.
        commitPending();
        while (!worklist.isEmpty()) {
            Collection<AnalysisField> done = new ArrayList<>();
            for (AnalysisField field : worklist) {
                if (!hasInlinableChild(debugContext, field)) {
                    done.add(field);
                    replaceWithInlined(debugContext, metaAccess, universe, field.getDeclaringClass(), field, flattenInstanceFields(field.getType(), true));
                }
            }
            // Removed after the loop rather than during it, since changing the list while
            // iterating over it would throw.
            worklist.removeAll(done);
            commitPending();
            // A round that inlines nothing while fields remain means each remaining field waits on
            // another, as when two value-field types contain each other. Those fields are logged
            // and left uninlined.
            if (done.isEmpty() && !worklist.isEmpty()) {
                debugContext.log(DebugContext.VERBOSE_LEVEL, "Found cyclic data structure that cannot be inlined. Fields included are:");
                for (AnalysisField field : worklist) {
                    debugContext.log(DebugContext.VERBOSE_LEVEL, "\t" + field);
                }
                break;
            }
        }
    }

    /**
     * Returns the flattened fields of type that pass isInlineCandidate. With ignoreMutableCheck
     * set, mutable fields are returned as well.
     */
    private List<AnalysisField> collectInlinableFields(DebugContext debugContext, AnalysisType type, boolean ignoreMutableCheck) {
        List<AnalysisField> fields = new ArrayList<>();
        for (AnalysisField field : flattenInstanceFields(type, true)) {
            if (isInlineCandidate(debugContext, field, ignoreMutableCheck)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * For each value-graph candidate, inlines the field into its declaring class, then keeps
     * inlining any new inlinable field that appears among that class's flattened fields until none
     * is left. baseFields holds the class's fields from before the expansion, so only fields
     * produced by the expansion are followed. Whether mutable descendants are taken is decided
     * once, from the graph field itself.
     */
    private void inlineValueGraphFields(DebugContext debugContext, AnalysisMetaAccess metaAccess, AnalysisUniverse universe, Collection<AnalysisField> fields) {
        for (AnalysisField field : fields) {
            if (isValueGraphCandidate(debugContext, field)) {
                AnalysisType parentType = field.getDeclaringClass();
                boolean ignoreMutableCheck = ObjectInliningFeature.getInstance().isInlinableMutableField(field);
                List<AnalysisField> baseFields = Arrays.asList(flattenInstanceFields(parentType, true));
                List<AnalysisField> fieldsToInline = new ArrayList<>();
                fieldsToInline.add(field);
                while (!fieldsToInline.isEmpty()) {
                    for (AnalysisField toInline : fieldsToInline) {
                        replaceWithInlined(debugContext, metaAccess, universe, parentType, toInline, flattenInstanceFields(toInline.getType(), true));
                    }
                    // Committing before collecting makes the new children show up in the flattened
                    // fields and makes the fields just inlined count as already inlined.
                    commitPending();
                    fieldsToInline = collectInlinableFields(debugContext, parentType, ignoreMutableCheck);
                    fieldsToInline.removeAll(baseFields);
                    // A field inside an object of its own type is left out too, or a recursive graph
                    // would be inlined without end.
                    fieldsToInline.removeIf(ObjectInliningFeature2::isInsideItsOwnType);
                }
            }
        }
    }

    /**
     * Walks out from an inlined field through its chain of outer fields and reports whether any of
     * them has the field's type. Example: Node has field next of type Node; inlining next yields
     * next.next, whose outer field next is also a Node, so it is excluded. A field that does not
     * wrap an InlinedField returns false at once.
     */
    private static boolean isInsideItsOwnType(AnalysisField field) {
        AnalysisField outer = field;
        while (outer.wrapped instanceof InlinedField) {
            outer = ((InlinedField) outer.wrapped).getOuterField();
            if (outer.getType().equals(field.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on each analysis round. The universe sizes are taken before inlining and compared
     * afterwards, and any new type, method or field, such as the synthetic fields created through
     * universe.lookup, requests another analysis iteration.
     */
    @Override
    public void duringAnalysis(DuringAnalysisAccess access) {
        FeatureImpl.DuringAnalysisAccessImpl config = (FeatureImpl.DuringAnalysisAccessImpl) access;
        AnalysisUniverse universe = config.getUniverse();
        AnalysisMetaAccess metaAccess = config.getMetaAccess();
        Collection<AnalysisField> fields = universe.getFields();
        DebugContext debugContext = config.getDebugContext();

        int typesCount = universe.getTypes().size();
        int methodsCount = universe.getMethods().size();
        int fieldsCount = fields.size();

        // String.matches has to match the whole value, so only exactly "2" or "3" pass; for
        // example "1" or "23" skip inlining.
        if (!SubstrateOptions.Optimize.getValue().matches("[23]") || !Options.ObjectInlining.getValue()) {
            return;
        }
        try (DebugContext.Scope scope = debugContext.scope("ObjectInlining (during analysis)")) {

            // Value fields are inlined and committed before value-graph fields, so the graph
            // expansion flattens types that already hold those children.
            inlineFields(debugContext, metaAccess, universe, fields);
            inlineValueGraphFields(debugContext, metaAccess, universe, fields);

            if (typesCount != universe.getTypes().size() || methodsCount != universe.getMethods().size() || fieldsCount != universe.getFields().size()) {
                config.requireAnalysisIteration();
            }

        }
    }

    /**
     * A linear scan over all committed child lists. True means field was created as some parent's
     * child and so is nested, not top-level.
     */
    private boolean isInlinedChild(AnalysisField field) {
        for (Map.Entry<AnalysisField, List<AnalysisField>> map : inlinedFields.entrySet()) {
            if (map.getValue().contains(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each top-level parent, gathers its final child fields. A child that is listed as an
     * inlined parent of the same declaring class is replaced by its own children, repeatedly, and
     * any other child is kept. Nested parents are skipped because the top-level parent already
     * reaches their children. The index must hold an entry for the parent's declaring class.
     */
    public void registerInlinedFields(DebugContext debugContext) {
        for (Map.Entry<AnalysisField, List<AnalysisField>> ni : inlinedFields.entrySet()) {
            AnalysisField key = ni.getKey();
            AnalysisType parentType = key.getDeclaringClass();
            if (isInlinedChild(key)) {
                continue;
            }
            List<AnalysisField> children = new ArrayList<>();
            Queue<AnalysisField> worklist = new ArrayDeque<>(ni.getValue());
            while (!worklist.isEmpty()) {
                AnalysisField child = worklist.poll();
                if (inlinedFieldsByType.get(parentType).contains(child)) {
                    worklist.addAll(inlinedFields.get(child));
                } else {
                    children.add(child);
                    debugContext.log(DebugContext.VERBOSE_LEVEL, "adding inlined field %s", child.getName());
                }
            }
            InliningMetadata.getInstance().addInstanceFieldLinks(parentType, key, children);
            debugContext.log(DebugContext.VERBOSE_LEVEL, "removing parent field %s", key);
        }
    }

    /**
     * For each top-level parent with a state field, collects that state field and those of nested
     * inlined parents, walking children breadth first. A child without a state field ends its
     * branch, so nothing below it is searched.
     */
    public void registerStateFields(DebugContext debugContext) {
        for (Map.Entry<AnalysisField, AnalysisField> ni : stateFields.entrySet()) {
            AnalysisField key = ni.getKey();
            AnalysisType parentType = key.getDeclaringClass();
            if (isInlinedChild(key)) {
                continue;
            }
            List<AnalysisField> children = new ArrayList<>();
            Queue<AnalysisField> worklist = new ArrayDeque<>();
            worklist.add(key);
            while (!worklist.isEmpty()) {
                AnalysisField child = worklist.poll();
                if (stateFields.containsKey(child)) {
                    AnalysisField stateField = stateFields.get(child);
                    children.add(stateField);
                    debugContext.log(DebugContext.VERBOSE_LEVEL, "adding state field %s", stateField);
                    /* check if any of the inlined children is also a inlined parent */
                    if (inlinedFields.containsKey(child)) {
                        worklist.addAll(inlinedFields.get(child));
                    }
                }
            }
            InliningMetadata.getInstance().addAliasFieldLinks(parentType, key, children);
        }
    }

    /**
     * Registers the metadata singleton that state and child creation, pruning and registration
     * fetch through InliningMetadata.getInstance().
     */
    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access)  {
        ImageSingletons.add(InliningMetadata.class, new InliningMetadata());
    }

    /**
     * At detailed log level, first reports fields outside the skipped package prefixes that pass
     * the structural checks, are not inlined, have a reachable type and have an immutable type.
     * Then it prunes and registers; pruning comes first so that removed parents are no longer in
     * inlinedFields when registration walks it.
     */
    @Override
    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
        FeatureImpl.AfterAnalysisAccessImpl config = (FeatureImpl.AfterAnalysisAccessImpl) access;
        DebugContext debugContext = config.getDebugContext();
        AnalysisUniverse universe = config.getUniverse();
        try (DebugContext.Scope scope = debugContext.scope("ObjectInlining (after analysis)")) {

            if (debugContext.isLogEnabled(DebugContext.DETAILED_LEVEL)) {
                for (AnalysisField field : universe.getFields()) {
                    // Type names are in internal descriptor form, hence the leading L and the
                    // slashes.
                    if (field.getDeclaringClass().getName().startsWith("Lcom/oracle/svm")) {
                        continue;
                    }
                    if (field.getDeclaringClass().getName().startsWith("Ljdk")) {
                        continue;
                    }
                    if (field.getDeclaringClass().getName().startsWith("Lsun")) {
                        continue;
                    }
                    if (field.getDeclaringClass().getName().startsWith("Lorg/graalvm")) {
                        continue;
                    }
                    // Passing true keeps checkInlineCandidate from logging each rejected field
                    // during this scan.
                    if (checkInlineCandidate(debugContext, field, true) && !inlinedFields.containsKey(field) && field.getType().isReachable()) {
                        if (isImmutableType(field.getType())) {
                            debugContext.log(DebugContext.DETAILED_LEVEL, "Parent field (%s.%s) of type %s is immutable but is not marked for inlining.",
                                    field.getDeclaringClass().toJavaName(true), field.getName(), field.getType().getName());
                        }
                    }
                }
            }
            dropNonInlinable(debugContext);
            registerInlinedFields(debugContext);
            registerStateFields(debugContext);

        }
    }

    /**
     * Undoes a committed parent in both maps, in the type index and in the metadata. The index
     * entry for its declaring class must exist, since calling remove on a missing list would
     * throw.
     */
    private void removeField(AnalysisField nonInlinableField) {
        inlinedFields.remove(nonInlinableField);
        inlinedFieldsByType.get(nonInlinableField.getDeclaringClass()).remove(nonInlinableField);
        stateFields.remove(nonInlinableField);
        InliningMetadata.getInstance().unlinkFields(nonInlinableField);
    }

    /*
     * Remove all inlined parent fields that no longer pass the inlining candidate checks.
     */
    private void dropNonInlinable(DebugContext debugContext) {
        // Fields are collected first and removed afterwards, because removing keys while iterating
        // inlinedFields.keySet() would break the iteration. The checks are repeated because the
        // access flags they read may have changed since the field was inlined.
        List<AnalysisField> nonInlinableFields = new ArrayList<>();
        for (AnalysisField field : inlinedFields.keySet()) {
            if (!checkInlineCandidate(debugContext, field, false)) {
                nonInlinableFields.add(field);
            }
        }
        for (AnalysisField field : nonInlinableFields) {
            removeField(field);
        }
    }

    /**
     * Creates a byte-typed NullStateField tied to the parent, registers it through universe.lookup
     * and gives it the parent's access information. It goes into the pending map only, so it
     * becomes visible after the next commitPending.
     */
    private void createStateField(DebugContext debugContext, AnalysisMetaAccess metaAccess, AnalysisUniverse universe, AnalysisField field) {
        AnalysisField stateField = universe.lookup(new NullStateField(metaAccess.lookupJavaType(byte.class), field));
        stateField.copyAccessInfos(field);
        InliningMetadata.getInstance().linkField(field, stateField);
        /* add state field to pending map */
        pendingStateFields.put(field, stateField);
        debugContext.log(DebugContext.VERBOSE_LEVEL, "\t\t%s", stateField.getName());
    }

    /*
     * Replace a field by its children.
     */
    private void replaceWithInlined(DebugContext debugContext, AnalysisMetaAccess metaAccess, AnalysisUniverse universe, AnalysisType parentType, AnalysisField parent, AnalysisField[] fields) {
        // Creates one InlinedField per given inner field through universe.lookup and records them
        // under parent in the pending maps, with parent also indexed under parentType. Callers
        // pass the flattened fields of the parent's type, so inner fields that are already inlined
        // arrive as their state and child fields.
        boolean isString = parent.getType().getJavaClass().equals(String.class);
        List<AnalysisField> children = new ArrayList<>();
        debugContext.log(DebugContext.VERBOSE_LEVEL, "replacing %s.%s by", parentType.toJavaName(true), parent.getName());

        /* create a state field unless the parent is a String */
        if (!isString) {
            createStateField(debugContext, metaAccess, universe, parent);
        }

        /* create inlined fields for every field inside the parent (outer) field */
        for (AnalysisField field : fields) {
            /* skip the int fields of String */
            if (isString && field.getType().getJavaClass().equals(int.class)) {
                continue;
            }

            /* create the combined child field */
            AnalysisField child = universe.lookup(new InlinedField(parent, field));
            // The child starts from the inner field's access information and is then intersected
            // with the parent's.
            child.copyAccessInfos(field);
            child.intersectAccessInfos(parent);
            children.add(child);

            debugContext.log(DebugContext.VERBOSE_LEVEL, "\t\t%s", child.getName());
        }

        InliningMetadata.getInstance().linkFields(parent, children);

        // If parent already has pending children from this round, the new children are appended
        // rather than replacing them.
        if (!pendingInlinedFields.containsKey(parent)) {
            pendingInlinedFields.put(parent, new ArrayList<>());
        }
        pendingInlinedFields.get(parent).addAll(children);

        if (!pendingInlinedFieldsByType.containsKey(parentType)) {
            pendingInlinedFieldsByType.put(parentType, new ArrayList<>());
        }
        pendingInlinedFieldsByType.get(parentType).add(parent);
    }
}
