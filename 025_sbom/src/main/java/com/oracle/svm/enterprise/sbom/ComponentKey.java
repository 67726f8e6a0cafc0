package com.oracle.svm.enterprise.sbom;

import com.oracle.graal.pointsto.meta.AnalysisType;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * One analyzed type of a library: the type itself, its fields and its reachable methods.
 */
final class ComponentKey implements CycloneDxWriter.NamedValue {

    /** Identifies the type among the keys of its module. */
    record ModuleGroupKey(String typeName) {
    }

    private final Class<?> cls;
    private final Set<CycloneDxWriter.NamedValue> entries = new HashSet<>();

    private ComponentKey(Class<?> cls) {
        this.cls = cls;
        // The key is one of its own entries, so the type's own entry is sorted among its members.
        entries.add(this);
    }

    /** Empty for array types, which have no members of their own. */
    static Optional<ComponentKey> of(AnalysisType type, Class<?> cls) {
        if (type.isArray()) {
            return Optional.empty();
        }
        ComponentKey key = new ComponentKey(cls);
        key.entries.addAll(FieldEntry.collectFields(cls, type));
        key.entries.addAll(MethodEntry.collectMethods(type));
        return Optional.of(key);
    }

    ModuleGroupKey groupKey() {
        // Keys with equal type names get equal group keys, because the record compares by value.
        return new ModuleGroupKey(getValue());
    }

    void merge(ComponentKey other) {
        for (CycloneDxWriter.NamedValue entry : other.entries) {
            // Skipping the other key's own entry leaves a single type entry after merging. Its
            // members are added, and equal ones fold together in the set.
            if (entry != other) {
                entries.add(entry);
            }
        }
    }

    /** The entries in the order of {@link CycloneDxWriter.NamedValue#compareByOrder}. */
    List<CycloneDxWriter.NamedValue> entries() {
        return entries.stream().sorted().toList();
    }

    @Override
    public String getName() {
        return EntryKinds.of(cls);
    }

    @Override
    public String getValue() {
        return ClassNames.javaName(cls);
    }
}
