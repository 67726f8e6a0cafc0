/*
 * Records, for points-to analysis, two kinds of field relations: links from a field to the fields
 * inlined from it, and per-type "splits" that replace a field in its declaring type's instance
 * field list. As a field observer, it copies a linked field's access info into its inlined fields
 * whenever that info is updated. As an instance-fields interceptor, it rebuilds a type's field
 * list with each split field replaced by its secondary splits followed by its primary splits.
 * Splits must be registered before the type's instance fields are queried again; the add methods
 * clear the type's cache so the next query is rebuilt through this interceptor.
 */
package com.oracle.svm.enterprise.hosted.objectinlining;

import com.oracle.graal.pointsto.constraints.UnsupportedFeatureException;
import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.graal.pointsto.typestate.TypeState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jdk.vm.ci.meta.ResolvedJavaField;

import org.graalvm.nativeimage.ImageSingletons;

class InlinedFieldRegistry implements AnalysisField.AnalysisFieldObserver, AnalysisType.InstanceFieldsInterceptor {

    /**
     * Maps a field to the fields inlined from it. The lists only grow through linkFields and
     * addLinkedField, keep duplicates, and are reset to empty by clearLinkedFields.
     */
    private Map<AnalysisField, List<AnalysisField>> fieldLinks = new HashMap<>();
    /**
     * Per declaring type, maps an original field to the fields that replace it in that type's
     * instance field list. A field counts as split only when it has an entry here.
     */
    private Map<AnalysisType, Map<AnalysisField, List<AnalysisField>>> primarySplits = new HashMap<>();
    /**
     * Per declaring type, maps a field to extra replacements that are listed before its primary
     * splits. They are used only when the same field also has primary splits.
     */
    private Map<AnalysisType, Map<AnalysisField, List<AnalysisField>>> secondarySplits = new HashMap<>();

    /**
     * The registry is shared through ImageSingletons, so every caller reads and updates the same
     * maps.
     */
    public static InlinedFieldRegistry getInstance() {
        return ImageSingletons.lookup(InlinedFieldRegistry.class);
    }

    /**
     * Returns null for a field that was never linked, but an empty list after clearLinkedFields.
     */
    public List<AnalysisField> getLinkedFields(AnalysisField field) {
        return fieldLinks.get(field);
    }

    public void linkFields(AnalysisField field, List<AnalysisField> inlinedFields) {
        fieldLinks.putIfAbsent(field, new ArrayList<>());
        fieldLinks.get(field).addAll(inlinedFields);
        // Both the source and each inlined field are observed, so notifyUpdateAccessInfo fires for
        // either one. Updates are propagated only for fields that are keys of fieldLinks.
        field.addAnalysisFieldObserver(this);
        inlinedFields.forEach(f -> f.addAnalysisFieldObserver(InlinedFieldRegistry.this));
    }

    public void addLinkedField(AnalysisField field, AnalysisField inlinedField) {
        fieldLinks.putIfAbsent(field, new ArrayList<>());
        fieldLinks.get(field).add(inlinedField);
        field.addAnalysisFieldObserver(this);
        inlinedField.addAnalysisFieldObserver(this);
    }

    public void clearLinkedFields(AnalysisField field) {
        // An empty list is stored instead of removing the key, so hasLinkedFields turns false
        // while notifications copy to nobody. The inlined fields remain observed.
        fieldLinks.put(field, new ArrayList<>());
        field.removeAnalysisFieldObserver(this);
    }

    public boolean hasLinkedFields(AnalysisField field) {
        return fieldLinks.get(field) == null ? false : fieldLinks.get(field).size() > 0;
    }

    public boolean hasSplitFields(AnalysisType type) {
        return primarySplits.get(type) == null ? false : primarySplits.get(type).size() > 0;
    }

    public Set<AnalysisType> getSplitTypes() {
        // This is the live key set of primarySplits, so it reflects types added later, and
        // removing from it drops that type's splits.
        return primarySplits.keySet();
    }

    public List<AnalysisField> getPrimarySplits(AnalysisField field) {
        // Splits are keyed by the field's own declaring class. Returns null when that type or
        // field has no entry.
        AnalysisType type = field.getDeclaringClass();
        return primarySplits.get(type) == null ? null : primarySplits.get(type).get(field);
    }

    public List<AnalysisField> getSecondarySplits(AnalysisField field) {
        AnalysisType type = field.getDeclaringClass();
        return secondarySplits.get(type) == null ? null : secondarySplits.get(type).get(field);
    }

    public List<AnalysisField> addPrimarySplits(AnalysisType type, AnalysisField field, List<AnalysisField> primarySplits) {
        // Clearing the cache makes the type rebuild its instance fields through
        // interceptInstanceFields, so the new splits take effect on the next query.
        type.clearInstanceFieldsCache();
        type.addInstanceFieldsInterceptor(this);
        if (this.primarySplits.get(type) == null) {
            this.primarySplits.put(type, new HashMap<>());
        }
        if (this.primarySplits.get(type).get(field) == null) {
            this.primarySplits.get(type).put(field, new ArrayList<>());
        }
        this.primarySplits.get(type).get(field).addAll(primarySplits);
        type.clearInstanceFieldsCache();
        type.addInstanceFieldsInterceptor(this);
        // Returns the stored, accumulated list itself, so later additions for the same field also
        // appear in it.
        return this.primarySplits.get(type).get(field);
    }

    public List<AnalysisField> addSecondarySplits(AnalysisType type, AnalysisField field, List<AnalysisField> secondarySplits) {
        type.clearInstanceFieldsCache();
        type.addInstanceFieldsInterceptor(this);
        if (this.secondarySplits.get(type) == null) {
            this.secondarySplits.put(type, new HashMap<>());
        }
        if (this.secondarySplits.get(type).get(field) == null) {
            this.secondarySplits.get(type).put(field, new ArrayList<>());
        }
        this.secondarySplits.get(type).get(field).addAll(secondarySplits);
        type.clearInstanceFieldsCache();
        type.addInstanceFieldsInterceptor(this);
        return this.secondarySplits.get(type).get(field);
    }

    @Override
    public void notifyUpdateAccessInfo(AnalysisField field) {
        // Access info flows only from a linked source field to its inlined fields, never back.
        if (fieldLinks.containsKey(field)) {
            fieldLinks.get(field).stream().forEach(f -> f.copyAccessInfos(field));
        }
    }

    @Override
    public ResolvedJavaField[] interceptInstanceFields(AnalysisUniverse universe, ResolvedJavaField[] fields, AnalysisType declaringClass) {
        ArrayList<ResolvedJavaField> interceptedFields = new ArrayList<>();
        for (ResolvedJavaField rjf : fields) {
            // Internal fields are dropped, and so are fields for which the universe lookup returns
            // null.
            if (!rjf.isInternal()) {
                try {
                    AnalysisField aField = universe.lookup(rjf);
                    if (aField != null) {
                        // For example, fields [a, b], where a has secondary splits [s] and primary
                        // splits [p1, p2], yield [s, p1, p2, b]. Each split is added as its
                        // wrapped field.
                        if (primarySplits != null && primarySplits.containsKey(declaringClass) && primarySplits.get(declaringClass).containsKey(aField)) {
                            if (secondarySplits != null && secondarySplits.containsKey(declaringClass) && secondarySplits.get(declaringClass).containsKey(aField)) {
                                secondarySplits.get(declaringClass).get(aField).stream().forEach(secondField -> interceptedFields.add(secondField.wrapped));
                            }
                            primarySplits.get(declaringClass).get(aField).stream().forEach(primField -> interceptedFields.add(primField.wrapped));
                        } else {
                            interceptedFields.add(rjf);
                        }
                    }
                } catch (UnsupportedFeatureException exc) {
                    // fields the analysis does not support are skipped
                }
            }
        }
        return interceptedFields.toArray(new ResolvedJavaField[0]);
    }

    @Override
    public TypeState interceptTypeState(AnalysisField field, TypeState original) {
        TypeState result = original;
        // Only fields wrapped by InlineFieldWrapper are redirected; any other field keeps its
        // original type state.
        if (field.wrapped instanceof InlineFieldWrapper) {
            AnalysisField target = ((InlineFieldWrapper) field.wrapped).getOriginalField();
            // Follows nested wrappers to the innermost original field. For example, a field
            // wrapping A, where A wraps a plain field B, gets B's type state.
            while (target.wrapped instanceof InlineFieldWrapper) {
                target = ((InlineFieldWrapper) target.wrapped).getOriginalField();
            }
            result = target.getTypeState();
        }
        return result;
    }

}
