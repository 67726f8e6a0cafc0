/*
 * Wraps a base SBOM JSON file, parsing it lazily and caching both the parsed map and the component
 * nodes built from it. The constructor only checks the path, and loadConfig parses on first use.
 * getComponents builds nodes from metadata.component and the components list, resolves
 * dependencies by ref, and then propagates exclusion to everything an excluded node depends on.
 * indexByUri builds a URI-to-package-to-component index from those nodes, and read or parse
 * failures surface as IllegalArgumentException.
 */
package com.oracle.svm.enterprise.sbom;

import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import jdk.graal.compiler.util.json.JsonParser;
import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;

/**
 * Wrapper around a base SBOM file, making it easier to work with.
 */
final class SbomFile {

    /**
     * Keys used for storing properties in the base SBOM.
     */
    enum SbomKey {
        /**
         * List of package names.
         */
        PACKAGE_NAMES("packageNames"),

        /**
         * Path to a jar file.
         */
        JAR_PATH("jarPath"),

        /**
         * Flag indicating whether a component is considered prunable.
         */
        PRUNABLE("prunable");

        /**
         * These constants must equal the strings passed to the enum constants above.
         */
        public static final String PACKAGE_NAMES_KEY = "packageNames";
        public static final String JAR_PATH_KEY = "jarPath";
        public static final String PRUNABLE_KEY = "prunable";

        private final String key;

        SbomKey(String key) {
            this.key = key;
        }

        /**
         * Matches the JSON key such as jarPath, as produced by toKey, and throws
         * IllegalArgumentException for anything else.
         */
        public static SbomKey fromKey(String key) {
            // Case-sensitive linear search over the three constants.
            for (SbomKey sbomKey : SbomKey.values()) {
                if (sbomKey.key.equals(key)) {
                    return sbomKey;
                }
            }
            throw new IllegalArgumentException("Unknown SBOM key: " + key);
        }

        String toKey() {
            return key;
        }

        /**
         * Keys come back in declaration order: packageNames, jarPath, prunable.
         */
        static List<String> allKeys() {
            return Arrays.stream(SbomKey.values()).map(SbomKey::toKey).collect(Collectors.toList());
        }
    }

    private final Path path;
    /**
     * Both stay null until first use, after which the same objects are returned, so changes
     * callers make to them are seen by later callers.
     */
    private EconomicMap<String, Object> config;
    private Set<ComponentNode> components;

    SbomFile(Path path) throws IllegalArgumentException {
        validatePath(path);
        this.path = path;
    }

    Path getPath() {
        return path;
    }

    /**
     * Return the in-memory representation of the SBOM file.
     */
    EconomicMap<String, Object> loadConfig() {
        if (config != null) {
            return config;
        }
        try (FileReader reader = new FileReader(path.toFile())) {
            // I/O and JSON errors are both rethrown as IllegalArgumentException that names the
            // path.
            config = JsonParser.parseDict(reader);
        } catch (IOException | JsonParserException ex) {
            /* the file cannot be read or parsed */
            throw new IllegalArgumentException("Failed to read SBOM file: " + path, ex);
        }
        return config;
    }

    Map<URI, Map<String, Component>> indexByUri() {
        var allComponents = getComponents();
        Map<URI, Map<String, Component>> index = new HashMap<>();
        for (var node : allComponents) {
            Component originalComponent = node.component();
            Optional<URI> optionalUri = originalComponent.uri();
            if (optionalUri.isEmpty()) {
                continue; /* skip components without a URI */
            }
            URI uri = optionalUri.get();
            // The index holds a new component with only group, name, version and URI, without the
            // original's dependencies.
            Component component = new Component(originalComponent.group, originalComponent.name, originalComponent.version, uri);

            if (!node.included().get()) {
                originalComponent.release();
            }

            // Nodes that share a URI share one package map. If two of them list the same package,
            // the one iterated last wins, and HashSet fixes no order.
            var packageMap = index.computeIfAbsent(uri, _ -> new HashMap<>());
            for (String packageName : node.packageNames()) {
                packageMap.put(packageName, component);
            }
        }
        return index;
    }

    /**
     * Extract components and their dependencies from the base SBOM file.
     *
     * Here the determination for the SBOM is made whether individual components will be included or
     * excluded.
     */
    Set<ComponentNode> getComponents() {
        if (components != null) {
            return components;
        }
        var config = loadConfig();

        components = new HashSet<>();
        // The main component becomes a node as well and takes part in dependency resolution and
        // exclusion.
        JsonUtils.findMapAt(config, SbomUtils.KeyPath.of("metadata", "component"))
                        .stream()
                        .map(ComponentNode::fromMap)
                        .forEach(components::add);
        JsonUtils.listAt(config, "components")
                        .stream()
                        .map(JsonUtils::asMap)
                        .flatMap(Optional::stream)
                        .map(ComponentNode::fromMap)
                        .forEach(components::add);

        // Entries without a "ref" are skipped and non-string dependsOn items are dropped.
        // Collectors.toMap throws IllegalStateException if two entries share a ref.
        var refToDeps = JsonUtils.listAt(config, "dependencies")
                        .stream()
                        .map(JsonUtils::asMap)
                        .filter(Optional::isPresent)
                        .flatMap(Optional::stream)
                        .filter(x -> x.get("ref") != null)
                        .collect(Collectors.toMap(
                                        x -> (String) x.get("ref"),
                                        x -> JsonUtils.listAt(x, "dependsOn")
                                                        .stream()
                                                        .filter(y -> y instanceof String)
                                                        .map(y -> (String) y)
                                                        .collect(Collectors.toSet())));
        /* apply dependency information to the components */
        components.forEach(component -> {
            // Refs that match no node are dropped silently. Nodes without a dependencies entry
            // keep whatever fromMap gave them.
            Set<String> deps = refToDeps.get(component.ref());
            if (deps != null) {
                Set<Component> resolvedDeps = deps.stream()
                                .map(dep -> findComponentByRef(dep, components))
                                .filter(Optional::isPresent)
                                .map(Optional::get)
                                .collect(Collectors.toSet());
                component.component().setDependencies(resolvedDeps);
            }
        });

        /* propagate the excluded status of components to their dependencies */
        components.stream()
                        .filter(node -> !node.included().get())
                        .forEach(node -> markReachable(node, components));

        return components;
    }

    /**
     * Marks the given node and every component reachable through its dependencies as not included.
     */
    private static void markReachable(ComponentNode node, Set<ComponentNode> components) {
        // Breadth-first walk with visited tracked by Component equals, so cycles terminate. Given
        // A excluded with A→B and B→C, all three end up excluded. Each step scans every node to
        // find the current node's dependencies.
        var queue = new ArrayDeque<ComponentNode>();
        queue.add(node);
        var visited = new HashSet<Component>();
        while (!queue.isEmpty()) {
            var current = queue.poll();
            if (visited.contains(current.component())) {
                continue;
            }
            visited.add(current.component());
            current.included().set(false);
            var dependencies = current.component().dependsOn;
            queue.addAll(components.stream()
                            .filter(x -> dependencies.contains(x.component()))
                            .collect(Collectors.toSet()));
        }
    }

    /**
     * Returns the first node whose ref matches; with duplicate refs, HashSet iteration order
     * decides.
     */
    private static Optional<Component> findComponentByRef(String ref, Set<ComponentNode> components) {
        return components.stream()
                        .filter(node -> node.ref().equals(ref))
                        .map(ComponentNode::component)
                        .findFirst();
    }

    /**
     * The ".json" suffix check is case-sensitive, so "base_sbom.JSON" is rejected. Readability is
     * not checked here; loadConfig reports that.
     */
    private static void validatePath(Path path) throws IllegalArgumentException {
        if (!Files.exists(path)) {
            throw new IllegalArgumentException("SBOM file does not exist: " + path);
        }
        if (Files.isDirectory(path)) {
            throw new IllegalArgumentException("SBOM file path is a directory: " + path);
        }
        if (!path.toString().endsWith(".json")) {
            throw new IllegalArgumentException("SBOM file must have a '.json' extension: " + path);
        }
    }
}
