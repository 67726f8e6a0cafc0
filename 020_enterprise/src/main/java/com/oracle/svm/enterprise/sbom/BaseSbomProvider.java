/*
 * Builds the image SBOM from a base_sbom.json in the image output directory, attaching what the
 * build discovered to that file's entries. load creates a provider only when the file exists and
 * parses, and the constructor indexes base components by URI and then by package name. lookup maps
 * each queried class to a component, either through that index or by resolving components for URIs
 * the base file lacks; it caches those in resolvedByUri and records URIs without a match in
 * missingUris. link adds dependency edges between mapped components. buildResult merges all of
 * this with the base entries, renders it, and deletes the base file whether or not rendering
 * succeeded.
 */
package com.oracle.svm.enterprise.sbom;

import com.oracle.svm.hosted.NativeImageGenerator;
import com.oracle.svm.util.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.MapCursor;

final class BaseSbomProvider extends ComponentProvider {

    /** Mapping of qualified package names by URI to components. */
    private final Map<URI, Map<String, Component>> cachedIndex;

    /** Components resolved for URIs that the base SBOM does not cover. */
    private final Map<URI, Set<Component>> resolvedByUri = new HashMap<>();

    /** URIs that have no mapping in the base SBOM. */
    private final Set<URI> missingUris = new HashSet<>();

    /**
     * Supplies both the package index and, through SbomRenderer, the parsed config that rendering
     * rewrites. buildResult deletes the file at its path.
     */
    private final SbomFile sbomFile;

    static final String SBOM_FILE_NAME = "base_sbom.json";

    /**
     * SbomFile and indexByUri throw IllegalArgumentException for a bad path or a file that cannot
     * be read or parsed as JSON.
     */
    private BaseSbomProvider(Path path) throws IllegalArgumentException {
        sbomFile = new SbomFile(path);
        cachedIndex = sbomFile.indexByUri();
    }

    /**
     * Returns empty both when the file is absent and when it fails validation or parsing, so a
     * caller cannot tell these cases apart.
     */
    static Optional<ComponentProvider> load() {
        Path sbomFile = NativeImageGenerator.getOutputDirectory().resolve(SBOM_FILE_NAME);
        if (!Files.exists(sbomFile)) {
            return Optional.empty();
        }
        try {
            return Optional.of(new BaseSbomProvider(sbomFile));
        } catch (IllegalArgumentException _) {
            return Optional.empty();
        }
    }

    @Override
    protected Lookup lookup(Query source) {
        final URI uri = source.uri();
        final Class<?> clazz = source.clazz();

        // There are two paths: URIs the base SBOM does not cover go through resolution, and
        // covered URIs are answered from the package index.
        if (!cachedIndex.containsKey(uri)) {
            // Cached sets may be empty, and then firstResult reports no component with the flag
            // false. A URI for which resolveComponents returned empty is not cached here, so each
            // later lookup resolves it again.
            if (resolvedByUri.containsKey(uri)) {
                return firstResult(resolvedByUri.get(uri));
            }
            Optional<Set<Component>> components = resolveComponents(clazz, uri);
            if (components.isEmpty()) {
                missingUris.add(uri);
                return new Lookup(Optional.empty(), true);
            }
            // Only components that pass matches are kept. The filtered set is cached even when
            // empty, so later lookups of this URI skip both resolution and filtering.
            Set<Component> filtered = components.get().stream().filter(this::matches).collect(Collectors.toSet());
            resolvedByUri.put(uri, filtered);
            if (filtered.isEmpty()) {
                missingUris.add(uri);
                return new Lookup(Optional.empty(), false);
            }
            // With several candidates, the one returned is whichever the set's stream yields
            // first; Collectors.toSet fixes no order.
            return firstResult(filtered);
        }

        // The class's package selects the entry, so a class a.b.C looks up "a.b" under its URI.
        String packageName = clazz.getPackageName();
        var packageMap = cachedIndex.get(uri);
        if (!packageMap.containsKey(packageName)) {
            // Recording the URI here later excludes base entries with this URI in
            // collectComponents and keeps their dependencies during pruning.
            missingUris.add(uri);
            return new Lookup(Optional.empty(), true);
        }

        Component component = packageMap.get(packageName);
        // Only index hits are added to discovered here. Resolved components reach the output
        // through resolvedByUri in collectComponents instead.
        discovered.add(component);
        return new Lookup(Optional.of(component), false);
    }

    private static Lookup firstResult(Set<Component> components) {
        if (components.isEmpty()) {
            return new Lookup(Optional.empty(), false);
        }
        Component selected = components.stream().findFirst().get();
        return new Lookup(Optional.of(selected), false);
    }

    @Override
    protected void link(Query target, Query source) {
        // An edge is added only when both source and target map to components. Every target
        // component is linked to the whole source set.
        Optional<Set<Component>> maybeSource = lookupMapping(source);
        if (maybeSource.isEmpty()) {
            return;
        }
        var sourceSet = maybeSource.get();
        Optional<Set<Component>> maybeTarget = lookupMapping(target);
        if (maybeTarget.isEmpty()) {
            return;
        }
        var targetSet = maybeTarget.get();

        targetSet.forEach(component -> Component.linkDependencies(component, discovered, sourceSet));
    }

    @Override
    protected SbomResult buildResult() throws Exception {
        // The finally block deletes the base file even when rendering throws. A failed delete is
        // swallowed so it neither replaces the result nor masks the original exception.
        try {
            List<ComponentNode> nodes = collectComponents();

            String serializedSbom = new SbomRenderer(sbomFile).render(nodes);
            // An empty rendering is treated as a failure rather than returned.
            if (serializedSbom.isEmpty()) {
                throw Errors.failure("Rendered SBOM was empty.");
            }
            SbomText sbomText = new SbomText(serializedSbom);
            List<Component> components = nodes.stream().map(ComponentNode::component).toList();
            return new SbomResult(components, sbomText);
        } finally {
            try {
                Files.deleteIfExists(sbomFile.getPath());
            } catch (IOException _) {
                /* ignore */
            }
        }
    }

    /**
     * Combine discovered components with base SBOM entries.
     */
    private List<ComponentNode> collectComponents() {
        // components holds the nodes to emit. addAsDependenciesToAll collects included base
        // components that had no discovered equivalent.
        Set<ComponentNode> components = new HashSet<>();
        Set<Component> addAsDependenciesToAll = new HashSet<>();

        // Resolved components are expanded with their dependencies, joined with extraComponents,
        // and expanded again. The sets collapse duplicates by equals.
        Set<Component> additionalComponents = withDependencies(Stream.concat(
                        withDependencies(resolvedByUri.values().stream()
                                        .flatMap(Set::stream)
                                        .collect(Collectors.toSet()))
                                        .stream(),
                        extraComponents().stream())
                        .collect(Collectors.toSet()));

        for (ComponentNode node : sbomFile.getComponents()) {
            Component baseComponent = node.component();

            Optional<URI> maybeUri = baseComponent.uri();
            // Base entries without a URI are dropped and do not appear in the output.
            if (maybeUri.isEmpty()) {
                continue;
            }

            // The included flag may already have been cleared by SbomFile's exclusion propagation.
            // A URI that lookup found no package for also forces exclusion.
            boolean include = node.included().get();
            if (include && missingUris.contains(maybeUri.get())) {
                include = false;
            }
            // Equivalence uses Component.equals against every discovered component.
            Optional<Component> equivalent = findEquivalent(baseComponent, discovered);

            if (equivalent.isPresent()) {
                Component discoveredComponent = equivalent.get();
                if (include) {
                    // Pruning happens only for included entries, before the discovered component
                    // takes over the base dependencies.
                    pruneDependencies(baseComponent, discoveredComponent, missingUris);
                }
                // The discovered component's dependencies are replaced by the base component's
                // (possibly pruned) set, and the node keeps its base metadata while carrying the
                // discovered component.
                discoveredComponent.setDependsOn(baseComponent.dependsOn);
                components.add(ComponentNode.replaceComponent(node, discoveredComponent));
            } else if (include) {
                // An included entry with no discovered match is not emitted as its own node.
                // Instead it becomes a dependency of every node kept below.
                addAsDependenciesToAll.add(node.component());
            } else {
                if (Debugging.isVerbose()) {
                    LogUtils.warning(String.format("Was unable to add class-level information to component '%s'.", node.component()));
                }
                // An excluded, unmatched entry is emitted unchanged.
                components.add(node); /* keep the original base SBOM entry */
            }
        }

        /* Apply additional dependencies to components which have been missed during association. */
        for (ComponentNode node : components) {
            // This runs before the additional components are added, so those nodes do not receive
            // these dependencies.
            for (Component component : addAsDependenciesToAll) {
                node.component().addDependency(component);
            }
        }
        for (Component component : additionalComponents) {
            // Additional components have no raw base data (null) and are marked included.
            components.add(new ComponentNode(
                            component,
                            component.origin,
                            null,
                            new AtomicBoolean(true),
                            true,
                            SbomUtils.propertiesOf(component)));
        }

        // The HashSet has no stable order, so the list is sorted with ComponentComparator to give
        // a fixed output order.
        List<ComponentNode> result = new ArrayList<>(components);
        Component.ComponentComparator sorter = new Component.ComponentComparator();
        result.sort((a, b) -> sorter.compare(a.component(), b.component()));
        return result;
    }

    /**
     * Linear scan that returns the first element equal to the candidate.
     */
    private static Optional<Component> findEquivalent(Component candidate, Collection<Component> set) {
        return set.stream().filter(component -> component.equals(candidate)).findFirst();
    }

    /**
     * A dependency is kept if its URI is in urisToRetain (missingUris at the call site) or if the
     * sub-component also depends on it. For example, with main depending on A (URI missing), B
     * (also in the sub's set) and C, A and B are kept and C is dropped. Dependencies without a URI
     * survive only through the second test.
     */
    private static void pruneDependencies(Component mainComponent, Component subComponent, Set<URI> urisToRetain) {
        Set<Component> newSet = mainComponent.dependsOn.stream()
                        .filter(dependency -> {
                            if (dependency.uri().isPresent() && urisToRetain.contains(dependency.uri().get())) {
                                return true;
                            }
                            /* retain dependencies which are also dependencies of the sub-component */
                            return subComponent.dependsOn.contains(dependency);
                        })
                        .collect(Collectors.toSet());
        mainComponent.setDependsOn(newSet);
    }

    /**
     * Mirrors lookup without side effects: it resolves nothing and changes neither missingUris nor
     * discovered. A covered URI whose package is absent returns empty without falling back to
     * resolvedByUri.
     */
    private Optional<Set<Component>> lookupMapping(Query source) {
        URI uri = source.uri();
        if (cachedIndex.containsKey(uri)) {
            var packageMap = cachedIndex.get(uri);
            String packageName = source.clazz().getPackageName();
            if (packageMap.containsKey(packageName)) {
                return Optional.of(Set.of(packageMap.get(packageName)));
            }
        } else if (resolvedByUri.containsKey(uri)) {
            return Optional.of(resolvedByUri.get(uri));
        }
        return Optional.empty();
    }

    private static final class SbomRenderer {

        /**
         * This is the map cached inside SbomFile, so render changes it in place.
         */
        private final EconomicMap<String, Object> metadata;

        SbomRenderer(SbomFile file) {
            metadata = file.loadConfig();
        }

        /** Return the rendered SBOM from a fully-resolved list of components. */
        String render(List<ComponentNode> components) throws IOException {
            // Order matters. Merging first strips the old top-level lists and rewrites
            // metadata.component, then the tool entry is added. mainComponent reads the rewritten
            // map afterwards.
            mergeMainMetadata(metadata, components);
            addToolEntry(components);

            /* NOTE: There may not be a top-level component at this point. */
            Optional<Component> maybeMainComponent = mainComponent();
            List<Component> allComponents = components.stream().map(ComponentNode::component).toList();
            Function<Component, Optional<EconomicMap<String, Object>>> componentMapProvider = component -> {
                Optional<ComponentNode> extractedComponent = findNodeFor(component, components);
                if (extractedComponent.isEmpty()) {
                    LogUtils.warning("SBOM internal logic issue: the component to record mapping should always exist.");
                    return Optional.empty();
                }
                ComponentNode node = extractedComponent.get();
                // The main component gets no record here because it already lives under
                // metadata.component.
                if (maybeMainComponent.isPresent() && maybeMainComponent.get().equals(node.component())) {
                    return Optional.empty();
                }
                EconomicMap<String, Object> result = SbomUtils.propertiesOf(node.component());
                // Raw base entries are merged only when hasRawData returns true; generated keys
                // win over raw ones.
                if (node.hasRawData()) {
                    // Raw keys only fill gaps, so a key present in both keeps the generated value.
                    MapCursor<String, Object> cursor = node.rawData().getEntries();
                    while (cursor.advance()) {
                        String key = cursor.getKey();
                        if (!result.containsKey(key)) {
                            result.put(key, cursor.getValue());
                        }
                    }
                    // The SbomKey keys are then stripped and "properties" is regenerated from the
                    // merged map.
                    addProperties(result);
                }
                return Optional.of(result);
            };
            return SbomUtils.mapRecords(allComponents, metadata, componentMapProvider);
        }

        /** Insert the tool identity as a dedicated tool entry in the base SBOM metadata. */
        private void addToolEntry(List<ComponentNode> components) {
            // Nothing is added unless metadata.tools exists with a components list and some node's
            // group and name match the current tool. The first matching node's properties are
            // copied into a new map without a "components" key and appended to that list.
            Component.ToolIdentity identity = ComponentProvider.currentTool();

            JsonUtils.findMapAt(metadata, SbomUtils.KeyPath.of("metadata", "tools"))
                            .stream()
                            .map(tools -> JsonUtils.listAt(tools, "components"))
                            .findFirst()
                            .ifPresent(list -> components.stream()
                                            .filter(node -> {
                                                Component component = node.component();
                                                return component.group.equals(identity.group()) && component.name.equals(identity.name());
                                            })
                                            .map(node -> SbomUtils.propertiesOf(node.component()))
                                            .findFirst()
                                            .map(EconomicMap::create)
                                            .map(entry -> {
                                                entry.removeKey("components");
                                                return entry;
                                            })
                                            .map(list::add));
        }

        private static Optional<ComponentNode> findNodeFor(Component component, Collection<ComponentNode> components) {
            return components.stream().filter(node -> node.component().equals(component)).findFirst();
        }

        /**
         * The top-level components and dependencies lists are removed here because records are
         * rebuilt from the resolved nodes.
         */
        private static void mergeMainMetadata(EconomicMap<String, Object> config, Collection<ComponentNode> components) {
            /* remove various base sbom entries which will be replaced */
            JsonUtils.mapAt(config, "metadata").ifPresent(map -> map.removeKey("properties"));
            config.removeKey("components");
            config.removeKey("dependencies");
            config.removeKey("bomFormat");
            config.removeKey("specVersion");
            config.removeKey("version");
            config.removeKey("serialNumber");

            Optional<EconomicMap<String, Object>> maybeComponent = JsonUtils.findMapAt(config, SbomUtils.KeyPath.of("metadata", "component"));
            if (maybeComponent.isPresent()) {
                var componentMap = maybeComponent.get();
                /* replace the old properties with the generated ones */
                addProperties(componentMap);
                // The base main component is matched by equals against the resolved nodes. Without
                // a match, the map keeps only the regenerated properties.
                Component mainComponent = ComponentNode.fromMap(componentMap).component();
                Optional<Component> maybeDerivedComponent = components.stream()
                                .map(ComponentNode::component)
                                .filter(derived -> derived.equals(mainComponent))
                                .findFirst();
                if (maybeDerivedComponent.isEmpty()) {
                    LogUtils.warning("SBOM internal logic issue: unable to identify main component.");
                    return;
                }
                /* insert the properties of the derived component */
                EconomicMap<String, Object> sourceProperties = SbomUtils.propertiesOf(maybeDerivedComponent.get());
                MapCursor<String, Object> cursor = sourceProperties.getEntries();
                while (cursor.advance()) {
                    // Derived values overwrite existing keys of the same name.
                    componentMap.put(cursor.getKey(), cursor.getValue());
                }
            } else {
                LogUtils.warning("SBOM internal logic issue: no metadata/component found in base SBOM.");
            }
        }

        /** Extract the main component from the in-memory representation of the base SBOM. */
        private Optional<Component> mainComponent() {
            return JsonUtils.findMapAt(metadata, SbomUtils.KeyPath.of("metadata", "component"))
                            .map(map -> ComponentNode.fromMap(map).component());
        }

        /** Overwrite properties at the given node with properties derived from the component. */
        private static void addProperties(EconomicMap<String, Object> node) {
            // Removes packageNames, jarPath and prunable. If no properties are generated, any
            // existing "properties" entry is left in place.
            for (String key : SbomFile.SbomKey.allKeys()) {
                node.removeKey(key);
            }
            List<EconomicMap<String, Object>> generatedProperties = SbomUtils.componentProperties(ComponentNode.fromMap(node).component());
            if (!generatedProperties.isEmpty()) {
                node.put("properties", generatedProperties);
            }
        }
    }
}
