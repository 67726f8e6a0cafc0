/*
 * Collects the report entries for one module. create turns a reachable type into an element that
 * holds a single type entry, and skips classes of the boot-layer modules read by the SBOM feature.
 * merge folds elements of the same module together, so each module ends with one element whose
 * type entries can be listed per type. Equality and hashing use only the module name, so
 * hash-based collections can deduplicate or look up elements by module before merging.
 */
package com.oracle.svm.enterprise.sbom;

import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.NativeImageGeneratorRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Groups the reachable types of one module into type entries for reporting. Elements of the same
 * module can be merged into one.
 */
final class LibraryElement implements SbomUtils.Named {

    private final static String libraryKind = "library";

    private final String moduleName;
    /**
     * Keyed by type key, so merging two elements combines the entries for the same type instead of
     * keeping both.
     */
    private final HashMap<TypeEntry.TypeKey, TypeEntry> typeEntries = new HashMap<>();

    /**
     * Computed once when the class is initialized; create checks every type's class against it.
     */
    private static final Set<Module> systemModules = loadSystemModules();
    static private final String unnamedModuleName = "unnamed module";

    private LibraryElement(String moduleName, TypeEntry typeEntry) {
        this.moduleName = moduleName;
        typeEntries.put(typeEntry.getKey(), typeEntry);
    }

    static Optional<LibraryElement> create(AnalysisType analysisType, Class<?> clazz) {
        if (isSystemClass(clazz)) {
            return Optional.empty();
        }
        // A type that TypeEntry.create rejects yields no element, the same empty result that a
        // system class gives.
        Optional<TypeEntry> entryOpt = TypeEntry.create(analysisType, clazz);
        if (entryOpt.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new LibraryElement(moduleNameOf(analysisType), entryOpt.get()));
    }

    private static boolean isSystemClass(Class<?> clazz) {
        return systemModules.contains(clazz.getModule());
    }

    void merge(LibraryElement right) {
        // Callers may only merge elements of the same module; entries of right that are new here
        // are inserted as the same objects.
        assert this.moduleName.equals(right.moduleName);
        for (var entry : right.typeEntries.entrySet()) {
            var otherTypeKey = entry.getKey();
            var otherTypeEntry = entry.getValue();
            if (typeEntries.containsKey(otherTypeKey)) {
                typeEntries.get(otherTypeKey).mergeFrom(otherTypeEntry);
            } else {
                typeEntries.put(otherTypeKey, otherTypeEntry);
            }
        }
    }

    private static String moduleNameOf(AnalysisType analysisType) {
        Module module = analysisType.getJavaClass().getModule();
        // All types from unnamed modules share the label "unnamed module" and therefore end up
        // merged into a single element.
        return module.isNamed() ? module.getName() : unnamedModuleName;
    }

    Map<TypeEntry, List<SbomUtils.Named>> groupByType() {
        return typeEntries.values().stream().collect(Collectors.toMap(t -> t, TypeEntry::membersOf));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        /* Elements are considered equal if they are in the same module. */
        LibraryElement that = (LibraryElement) o;
        return moduleName.equals(that.moduleName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(moduleName);
    }

    @Override
    public String getName() {
        return libraryKind;
    }

    @Override
    public String getLabel() {
        return moduleName;
    }

    /*
     * Boot layer modules collected by NativeImageGeneratorRunner.transitiveReaders for the module
     * of the SBOM feature. Classes in these modules are not reported.
     */
    private static Set<Module> loadSystemModules() {
        Set<Module> modules = new HashSet<>();
        NativeImageGeneratorRunner.transitiveReaders(SbomFeature.class.getModule(), ModuleLayer.boot().modules(), modules);
        return modules.stream().collect(Collectors.toUnmodifiableSet());
    }
}
