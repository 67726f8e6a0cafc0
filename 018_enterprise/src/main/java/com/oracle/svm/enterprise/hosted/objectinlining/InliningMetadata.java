/*
 * Keeps three maps that drive field inlining during points-to analysis: fields whose access-info
 * updates are copied to other fields, and per-type replacement lists for instance fields and alias
 * fields. The link and add methods fill these maps and register this object as a field observer or
 * as a type's instance-field interceptor. The analysis then calls notifyUpdateAccessInfo when a
 * field's access info changes, and interceptInstanceFields when it computes a type's instance
 * fields. interceptTypeState sends reads of inlined fields to the type state of the innermost base
 * field.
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

import jdk.vm.ci.meta.ResolvedJavaField;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Registry of linked fields and of per-type field replacements, used when intercepting instance
 * fields and type states.
 */
class InliningMetadata implements AnalysisField.AnalysisFieldObserver, AnalysisType.InstanceFieldsInterceptor {

    /**
     * Maps a source field to the fields that receive copies of its access info; a key mapped to an
     * empty list has been unlinked.
     */
    private Map<AnalysisField, List<AnalysisField>> linkedFields;
    /**
     * For each type, maps an original field to the fields that replace it in that type's instance
     * field list.
     */
    private Map<AnalysisType, Map<AnalysisField, List<AnalysisField>>> instanceFieldLinks;
    /**
     * For each type, maps an original field to fields placed ahead of its instance-field
     * replacements; it is read only for fields that also have an entry in instanceFieldLinks.
     */
    private Map<AnalysisType, Map<AnalysisField, List<AnalysisField>>> aliasFieldLinks;

    InliningMetadata() {
        linkedFields = new HashMap<>();
        instanceFieldLinks = new HashMap<>();
        aliasFieldLinks = new HashMap<>();
    }

    /**
     * The instance must already be registered in ImageSingletons before the first call.
     */
    public static InliningMetadata getInstance() {
        return ImageSingletons.lookup(InliningMetadata.class);
    }

    /**
     * Returns null for a field never linked, and an empty list after unlinkFields.
     */
    public List<AnalysisField> getLinkedFields(AnalysisField field) {
        return linkedFields.get(field);
    }

    /**
     * Links fields to a field; access info updates of the field are copied to the linked fields.
     *
     * @param field  field for which the linked fields become active
     * @param fields linked fields
     */
    public void linkFields(AnalysisField field, List<AnalysisField> fields) {
        linkedFields.putIfAbsent(field, new ArrayList<>());

        // Links accumulate across calls, so linking the same field twice keeps both copies in the
        // list.
        linkedFields.get(field).addAll(fields);

        field.addAnalysisFieldObserver(this);
        // Linked fields are observed too, but notifyUpdateAccessInfo does nothing for them unless
        // they are keys of linkedFields themselves.
        fields.forEach(f -> f.addAnalysisFieldObserver(this));
    }

    public void linkField(AnalysisField parentField, AnalysisField field) {
        linkedFields.putIfAbsent(parentField, new ArrayList<>());
        linkedFields.get(parentField).add(field);

        parentField.addAnalysisFieldObserver(this);
        field.addAnalysisFieldObserver(this);
    }

    /**
     * Clears the linked fields of a field and stops observing it.
     *
     * @param field field for which the linked fields become inactive
     */
    public void unlinkFields(AnalysisField field) {
        // The key is kept with an empty list rather than removed, so hasLinkedFields returns false
        // and notifyUpdateAccessInfo iterates over nothing; the linked fields themselves stay
        // observed.
        linkedFields.put(field, new ArrayList<>());
        field.removeAnalysisFieldObserver(this);
    }

    public boolean hasLinkedFields(AnalysisField field) {
        return linkedFields.get(field) == null ? false : linkedFields.get(field).size() > 0;
    }

    /**
     * The lookup uses the field's declaring class, so it only finds links added under that same
     * type; it returns null when either map level has no entry.
     */
    public List<AnalysisField> getInstanceFieldLinks(AnalysisField field) {
        AnalysisType type = field.getDeclaringClass();
        return instanceFieldLinks.get(type) == null ? null : instanceFieldLinks.get(type).get(field);
    }

    public List<AnalysisField> getAliasFieldLinks(AnalysisField field) {
        AnalysisType type = field.getDeclaringClass();
        return aliasFieldLinks.get(type) == null ? null : aliasFieldLinks.get(type).get(field);
    }

    public List<AnalysisField> addInstanceFieldLinks(AnalysisType type, AnalysisField field, List<AnalysisField> links) {
        // Drop cached instance fields and register this interceptor before and after the update
        type.clearInstanceFieldsCache();
        type.addInstanceFieldsInterceptor(this);
        if (instanceFieldLinks.get(type) == null) {
            instanceFieldLinks.put(type, new HashMap<>());
        }
        if (instanceFieldLinks.get(type).get(field) == null) {
            instanceFieldLinks.get(type).put(field, new ArrayList<>());
        }
        instanceFieldLinks.get(type).get(field).addAll(links);

        type.clearInstanceFieldsCache();
        type.addInstanceFieldsInterceptor(this);

        // Returns the whole accumulated list for the type and field, not only the links passed in.
        return instanceFieldLinks.get(type).get(field);
    }

    public List<AnalysisField> addAliasFieldLinks(AnalysisType type, AnalysisField field, List<AnalysisField> links) {
        // Drop cached instance fields and register this interceptor before and after the update
        type.clearInstanceFieldsCache();
        type.addInstanceFieldsInterceptor(this);
        if (aliasFieldLinks.get(type) == null) {
            aliasFieldLinks.put(type, new HashMap<>());
        }
        if (aliasFieldLinks.get(type).get(field) == null) {
            aliasFieldLinks.get(type).put(field, new ArrayList<>());
        }
        aliasFieldLinks.get(type).get(field).addAll(links);

        type.clearInstanceFieldsCache();
        type.addInstanceFieldsInterceptor(this);

        return aliasFieldLinks.get(type).get(field);
    }

    @Override
    public void notifyUpdateAccessInfo(AnalysisField field) {
        if (linkedFields.containsKey(field)) {
            // Each linked field copies its access info from the field that just changed.
            linkedFields.get(field).stream().forEach(f -> f.copyAccessInfos(field));
        }
    }

    @Override
    public ResolvedJavaField[] interceptInstanceFields(AnalysisUniverse universe, ResolvedJavaField[] fields, AnalysisType type) {
        ArrayList<ResolvedJavaField> result = new ArrayList<>();
        for (ResolvedJavaField field : fields) {
            if (!field.isInternal()) {
                try {
                    AnalysisField analysisField = universe.lookup(field);
                    if (analysisField != null) {
                        // Look up the field and check if it is linked or not
                        if ((instanceFieldLinks == null) || !instanceFieldLinks.containsKey(type) || !instanceFieldLinks.get(type).containsKey(analysisField)) {
                            result.add(field);
                        } else {
                            // Linked fields replace the original field: alias fields first, then instance fields
                            if (aliasFieldLinks != null && aliasFieldLinks.containsKey(type) && aliasFieldLinks.get(type).containsKey(analysisField)) {
                                aliasFieldLinks.get(type).get(analysisField).stream().forEach(linkedField -> result.add(linkedField.wrapped));
                            }

                            instanceFieldLinks.get(type).get(analysisField).stream().forEach(linkedField -> result.add(linkedField.wrapped));
                        }
                    }
                } catch (UnsupportedFeatureException e) {
                    // Unsupported fields are skipped
                }
            }
        }

        return result.toArray(new ResolvedJavaField[0]);
    }

    @Override
    public TypeState interceptTypeState(AnalysisField field, TypeState typeState) {
        TypeState result = typeState;
        if (field.wrapped instanceof InlinedField) {
            AnalysisField currentField = ((InlinedField) field.wrapped).getInnerField();
            AnalysisField baseField = currentField;
            while (currentField.wrapped instanceof InlinedField) {
                baseField = ((InlinedField) currentField.wrapped).getInnerField();
                currentField = baseField;
            }

            result = baseField.getTypeState();
        }

        return result;
    }
}
