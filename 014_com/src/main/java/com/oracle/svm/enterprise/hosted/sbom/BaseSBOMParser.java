/*
 * Reads an SBOM JSON file once, keeps its root dictionary in memory and removes the file from
 * disk. The constructor validates the path, parses the file into rootFields and then deletes it,
 * so every later query works only on the parsed map. getComponentRecords builds records from the
 * metadata->component entry and the top-level components list, links them through the dependencies
 * section by bom-ref, and caches the result. getPackageNameMappings builds on those cached
 * records, while getToolsComponents reads metadata->tools straight from the root map and creates
 * its own components.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.enterprise.hosted.EconomicMaps;
import com.oracle.svm.shared.util.LogUtils;

import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jdk.graal.compiler.util.json.JsonParser;
import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Pair;

/**
 * Extracts metadata from the Base SBOM.
 *
 * <ul>
 * <li>Parses the JSON structure of the Base SBOM file on disk.
 * <li>Extracts fields from the root JSON dictionary, and the {@code metadata} section.
 * <li>Extracts all {@link Component} records and their interdependencies.
 * <li>Maps package names to their corresponding {@link Component}.
 * <li>Deletes the Base SBOM file from disk.
 * </ul>
 */
final class BaseSBOMParser {
    /**
     * Parsed root JSON dictionary, assigned once in the constructor and never replaced.
     */
    private final EconomicMap<String, Object> rootFields;
    /**
     * Cache for getComponentRecords: null until its first call, after which that call's set is
     * returned every time.
     */
    private Set<ComponentRecord> components;

    static class AddedComponentFields {
        static final String PACKAGE_NAMES = "packageNames";
        static final String JAR_PATH = "jarPath";
    }

    /**
     * Validation runs before parsing, so a missing path, a directory or a non-.json name fails
     * with IllegalArgumentException before any read. Deletion runs only after a successful parse;
     * if parsing throws IOException or JsonParserException, the file stays on disk.
     */
    BaseSBOMParser(Path baseSBOMPath) throws IllegalArgumentException, IOException, JsonParserException {
        validateFilepath(baseSBOMPath);
        rootFields = parseRootFields(baseSBOMPath);
        deleteBaseSBOM(baseSBOMPath);
    }

    EconomicMap<String, Object> getRootFields() {
        return rootFields;
    }

    /**
     * Returns a package-name-to-component mapping for each JAR file.
     */
    Map<URI, Map<String, Optional<Component>>> getPackageNameMappings() throws IllegalArgumentException {
        var baseComponents = getComponentRecords();
        // An empty record set also throws here, because allMatch on an empty stream is true.
        if (insufficientComponentData(baseComponents)) {
            throw new IllegalArgumentException("Missing package name mappings or URIs for base SBOM.");
        }
        var uriToPackageNameMap = new HashMap<URI, Map<String, Optional<Component>>>();
        for (var record : baseComponents) {
            var component = record.component();
            Optional<URI> optionalURI = component.getUri();
            // Records without a URI add nothing to the mapping, even if they list package names.
            if (optionalURI.isEmpty()) {
                continue;
            }
            /* Copy the component together with its URI. */
            var uri = optionalURI.get();
            // A new Component is built from the record's group, artifact, version, source and URI,
            // and each package name of the record points to it.
            var clonedComponent = new Component(component.groupId, component.artifactId, component.getVersion(), component.getSource(), uri);
            // Records sharing a URI share one inner map. If two of them list the same package
            // name, the later put wins, and the order comes from a HashSet.
            Map<String, Optional<Component>> packageNameMap = uriToPackageNameMap.computeIfAbsent(uri, uri1 -> new HashMap<>());
            for (String packageName : record.packageNames()) {
                packageNameMap.put(packageName, Optional.of(clonedComponent));
            }
        }
        return uriToPackageNameMap;
    }

    Set<ComponentRecord> getComponentRecords() {
        if (components != null) {
            return components;
        }
        var fields = getRootFields();
        Map<String, ComponentRecord> componentsMap = new HashMap<>();

        // The main component is put first and the components list second, so a listed component
        // with the same bom-ref replaces it.
        getMainComponentAsEconomicMap().stream().map(BaseSBOMParser::toBomRefComponentPair)
                .forEach(v -> componentsMap.put(v.getLeft(), v.getRight()));

        componentMapStream(fields).map(BaseSBOMParser::toBomRefComponentPair)
                .forEach(v -> componentsMap.put(v.getLeft(), v.getRight()));

        // Collectors.toMap without a merge function throws IllegalStateException if two dependency
        // entries share the same ref. Entries in dependsOn that are not strings are dropped.
        Map<String, Set<String>> dependencies = EconomicMaps.toList(fields, "dependencies").stream()
                .flatMap(obj -> EconomicMaps.toMap(obj).stream())
                /* only keep entries with non-null "ref" */
                .filter(v -> v.get("ref") != null)
                /* map each ref to a set of what it depends on */
                .collect(Collectors.toMap(dep -> (String) dep.get("ref"),
                        dep -> EconomicMaps.toList(dep, "dependsOn").stream()
                                .filter(v -> v instanceof String)
                                .map(v -> (String) v)
                                .collect(Collectors.toSet())));

        // Refs with no matching component are dropped. For example, if A dependsOn [B, X] and only
        // A and B are known, only B is added to A.
        componentsMap.forEach((bomRef, record) -> {
            var dependsOn = dependencies.get(bomRef);
            if (dependsOn != null) {
                /* Add all dependencies found within the SBOM to the component dependency set. */
                var dependenciesAsComponents = dependsOn.stream()
                        .map(componentsMap::get).filter(Objects::nonNull)
                        .map(ComponentRecord::component)
                        .collect(Collectors.toSet());
                record.component().addDependencies(dependenciesAsComponents);
            }
        });
        components = new HashSet<>(componentsMap.values());
        return components;
    }

    /**
     * Returns the {@link Component tools components} from the {@code tools->components} field of
     * the SBOM, including {@link ComponentHash component hashes} if {@code includeHashes=true}.
     */
    Set<Component> getToolsComponents(boolean includeHashes) {
        // The tools object must hold its own components list; with no metadata->tools entry the
        // result is empty.
        var optionalTools = EconomicMaps.toMapFromPath(getRootFields(), CycloneDXFormat.Fields.combine(
                "metadata", "tools"));
        if (optionalTools.isEmpty()) {
            return Collections.emptySet();
        }

        // These components come fresh from ComponentRecord.create and are not the cached records
        // from getComponentRecords.
        return componentMapStream(optionalTools.get())
                .map(map -> {
                    Component component = ComponentRecord.create(map).component();
                    if (includeHashes) {
                        component.addHashes(hashesFromComponentMap(map));
                    }
                    return component;
                }).collect(Collectors.toSet());
    }

    /**
     * Returns a stream of all map entries in the {@code components} field.
     */
    private static Stream<EconomicMap<String, Object>> componentMapStream(EconomicMap<String, Object> rootMap) {
        return EconomicMaps.toList(rootMap, "components").stream()
                .flatMap(obj -> EconomicMaps.toMap(obj).stream());
    }

    /**
     * Returns a set of all hashes found in a given {@link Component} map. Only keeps the algorithms
     * defined in {@link CycloneDXFormat.Fields.Component#allowedHashAlgorithms}.
     */
    private static Set<ComponentHash> hashesFromComponentMap(EconomicMap<String, Object> componentMap) {
        Set<String> allowedAlgorithms = CycloneDXFormat.Fields.Component.allowedHashAlgorithms;
        // Malformed hash entries are dropped first in parseComponentHash, and only then is the
        // algorithm allow-list applied.
        return EconomicMaps.toList(componentMap, "hashes").stream()
                .flatMap(obj -> EconomicMaps.toMap(obj).stream())
                .flatMap(map -> parseComponentHash(map).stream())
                .filter(hashEntry -> allowedAlgorithms.contains(hashEntry.algorithm()))
                .collect(Collectors.toSet());
    }

    /**
     * Returns a {@link ComponentHash} parsed from a given map.
     */
    private static Optional<ComponentHash> parseComponentHash(EconomicMap<String, Object> hashEntry) {
        var alg = EconomicMaps.toString(hashEntry, "alg");
        var content = EconomicMaps.toString(hashEntry, "content");
        // A hash entry lacking either alg or content yields no hash instead of a partial one.
        if (alg.isEmpty() || content.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new ComponentHash(alg, content));
    }

    private static void validateFilepath(Path baseSBOMPath) throws IllegalArgumentException {
        if (!Files.exists(baseSBOMPath)) {
            throw new IllegalArgumentException("SBOM file does not exist: " + baseSBOMPath);
        }
        if (Files.isDirectory(baseSBOMPath)) {
            throw new IllegalArgumentException("SBOM file path is a directory: " + baseSBOMPath);
        }
        // The suffix check is case-sensitive, so a name ending in ".JSON" is rejected.
        if (!baseSBOMPath.toString().endsWith(".json")) {
            throw new IllegalArgumentException("SBOM file must have a '.json' extension: " + baseSBOMPath);
        }
    }

    private static EconomicMap<String, Object> parseRootFields(Path baseSBOMPath) throws IOException, JsonParserException {
        // FileReader decodes with the platform default charset. The reader is closed even when
        // parsing throws.
        try (FileReader fileReader = new FileReader(baseSBOMPath.toFile())) {
            return JsonParser.parseDict(fileReader);
        }
    }

    private static void deleteBaseSBOM(Path baseSBOMPath) {
        try {
            // A failed delete is only logged, so construction still succeeds and the parsed data
            // stays usable.
            Files.deleteIfExists(baseSBOMPath);
        } catch (IOException e) {
            LogUtils.warning("Failed to delete temporary baseline SBOM file at %s. Exception: %s", baseSBOMPath, e.getMessage());
        }
    }

    private static boolean insufficientComponentData(Set<ComponentRecord> baseComponents) {
        // This is true only when no record has both package names and a URI. For example, records
        // {pkgs=[a], no URI} and {no pkgs, URI u} make it true, which makes getPackageNameMappings
        // throw.
        return baseComponents.stream().allMatch(c -> c.packageNames().isEmpty() || c.component().getUri().isEmpty());
    }

    /**
     * Yields an empty Optional when the path is absent, so the main component adds zero or one
     * record.
     */
    private Optional<EconomicMap<String, Object>> getMainComponentAsEconomicMap() {
        return EconomicMaps.toMapFromPath(getRootFields(),
                CycloneDXFormat.Fields.combine("metadata", "component"));
    }

    /**
     * Records with equal bom-ref strings collapse into one entry when they are put into the
     * components map.
     */
    private static Pair<String, ComponentRecord> toBomRefComponentPair(EconomicMap<String, Object> map) {
        return Pair.create(EconomicMaps.toString(map, "bom-ref"),
                ComponentRecord.create(map));
    }

}
