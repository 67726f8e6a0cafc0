/*
 * Collects, under one module name, the component keys of analyzed types that live in that module,
 * so entries for many types can be folded into one per module. of makes a single-key entry for a
 * type, unless its class sits in a boot module whose name contains enterprise or ComponentKey
 * yields no key. merge folds another entry for the same module into this one. entriesByGroup then
 * hands each key together with its own entries to the writer.
 */
package com.oracle.svm.enterprise.sbom;

import com.oracle.graal.pointsto.meta.AnalysisType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Groups the component keys of analyzed types by the module that contains them.
 */
final class LibraryEntry implements CycloneDxWriter.NamedValue {

    private static final String KIND = "library";

    private final String libraryName;

    /**
     * Keyed by each ComponentKey's groupKey, so at most one key per group is kept and later keys
     * with the same group are merged into it.
     */
    private final HashMap<ComponentKey.ModuleGroupKey, ComponentKey> groups = new HashMap<>();

    /**
     * Computed once, when the class is initialized, from the names of the boot layer's modules.
     */
    private static final Set<Module> enterpriseModules = findEnterpriseModules();
    private static final String ENTERPRISE_MARKER = "enterprise";
    private static final String UNNAMED_MODULE = "unnamed module";

    private LibraryEntry(String libraryName, ComponentKey componentKey) {
        this.libraryName = libraryName;
        groups.put(componentKey.groupKey(), componentKey);
    }

    static Optional<LibraryEntry> of(AnalysisType type, Class<?> cls) {
        if (isInEnterpriseModule(cls)) {
            return Optional.empty();
        }
        Optional<ComponentKey> targetKey = ComponentKey.of(type, cls);
        if (targetKey.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new LibraryEntry(moduleNameOf(type), targetKey.get()));
    }

    private static boolean isInEnterpriseModule(Class<?> cls) {
        return enterpriseModules.contains(cls.getModule());
    }

    /**
     * Callers must pass an entry with the same module name. Keys absent here are taken over as the
     * very objects the other entry holds, not as copies.
     */
    void merge(LibraryEntry other) {
        assert this.libraryName.equals(other.libraryName);

        for (var otherItem : other.groups.entrySet()) {
            var otherKey = otherItem.getKey();
            var otherGroup = otherItem.getValue();
            if (groups.containsKey(otherKey)) {
                groups.get(otherKey).merge(otherGroup);
            } else {
                groups.put(otherKey, otherGroup);
            }
        }
    }

    private static String moduleNameOf(AnalysisType type) {
        Class<?> cls = type.getJavaClass();
        Module module = cls.getModule();
        // Classes in any unnamed module all map to the same name, so they share one entry.
        return module.isNamed() ? module.getName() : UNNAMED_MODULE;
    }

    Map<ComponentKey, List<CycloneDxWriter.NamedValue>> entriesByGroup() {
        return groups.values().stream()
                .collect(Collectors.toMap(k -> k, ComponentKey::entries));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LibraryEntry that = (LibraryEntry) o;
        // Equality and hashCode both use only the name, so entries for the same module match
        // whatever their groups.
        return libraryName.equals(that.libraryName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(libraryName);
    }

    @Override
    public String getName() {
        return KIND;
    }

    @Override
    public String getValue() {
        return libraryName;
    }

    private static Set<Module> findEnterpriseModules() {
        return ModuleLayer.boot().modules().stream()
                .filter(m -> m.getName().contains(ENTERPRISE_MARKER))
                .collect(Collectors.toSet());
    }
}
