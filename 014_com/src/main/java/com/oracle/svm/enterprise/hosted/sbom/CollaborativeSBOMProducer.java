package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.hosted.NativeImageGenerator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import jdk.graal.compiler.util.json.JsonParserException;

/**
 * {@link CollaborativeSBOMProducer} is an implementation of {@link SBOMProducer}, where a {@link BaseSBOMParser}
 * is used to create a base-SBOM specific {@link SBOMProducer}. The base-SBOM is then used in the production
 * of the native-image SBOM as follows:
 *
 * <p> 1) We know the native-image SBOM will describe at a minimum all components declared in the base-SBOM.
 * 2) The set of dependencies of any {@link Component} in the native-image SBOM is a (possibly proper) subset of
 * the dependencies of the corresponding {@link Component} in the base-SBOM.
 */
final class CollaborativeSBOMProducer extends SBOMProducer {
    /**
     * File name looked up in the native-image output directory; the base SBOM is used only when a
     * file with this name exists there.
     */
    static final String baseSBOMName = "base_sbom.json";
    private final BaseSBOMParser baseSBOMParser;

    private CollaborativeSBOMProducer(BaseSBOMParser baseSBOMParser) throws IllegalArgumentException {
        super(baseSBOMParser.getPackageNameMappings());
        this.baseSBOMParser = baseSBOMParser;
    }

    /**
     * Returns empty rather than failing when the base SBOM is absent, unreadable, malformed or
     * rejected by the parser or constructor, so callers can fall back to another producer.
     */
    static Optional<SBOMProducer> createIfPossible() {
        Path baseSBOMPath = NativeImageGenerator.getOutputDirectory().resolve(baseSBOMName);
        if (!Files.exists(baseSBOMPath)) {
            return Optional.empty();
        }
        try {
            BaseSBOMParser baseSBOMParser = new BaseSBOMParser(baseSBOMPath);
            CollaborativeSBOMProducer producer = new CollaborativeSBOMProducer(baseSBOMParser);
            return Optional.of(producer);
        } catch (IllegalArgumentException | IOException | JsonParserException e) {
            return Optional.empty();
        }
    }

    /**
     * Overrides the default implementation to return a subset of the set of {@link Component} dependencies of the base-SBOM
     * {@link Component} corresponding to {@code callerComponent}.
     */
    @Override
    protected Set<Component> computeDependencies(Component callerComponent, Set<Component> calleesComponents) {
        Optional<Component> optionalBaseCaller = getBaseComponent(callerComponent);
        if (optionalBaseCaller.isPresent()) {
            // With a base match, the result is the base dependencies that are also among the
            // callees, so it never holds a component absent from the base SBOM's list for this
            // caller.
            Set<Component> baseCallerDependencies = optionalBaseCaller.get().dependencies;
            return intersection(baseCallerDependencies, calleesComponents);
        }
        // No unique base match, so the default dependency computation applies.
        return super.computeDependencies(callerComponent, calleesComponents);
    }

    private Optional<Component> getBaseComponent(Component component) {
        // Matching uses Component.equals, which compares PURLs when present and otherwise the
        // group, artifact and version.
        List<Component> matchingBaseComponents = baseSBOMParser.getComponentRecords().stream()
                .map(ComponentRecord::component)
                .filter(c -> c.equals(component))
                .toList();

        // Zero matches and duplicate matches are both treated as "no base component", so an
        // ambiguous base SBOM never picks one record arbitrarily.
        if (matchingBaseComponents.size() == 1) {
            return Optional.of(matchingBaseComponents.getFirst());
        }
        return Optional.empty();
    }

    private static Set<Component> intersection(Set<Component> componentSet1, Set<Component> componentSet2) {
        // Copies the first set so retainAll leaves the base component's dependency set unchanged.
        Set<Component> intersection = new HashSet<>(componentSet1);
        intersection.retainAll(componentSet2);
        return intersection;
    }

    @Override
    protected List<Component> getToolsComponents() {
        // Own tool components come first, then those declared in the base SBOM; the result is
        // read-only.
        List<Component> toolsComponents = new ArrayList<>(super.getToolsComponents());
        toolsComponents.addAll(baseSBOMParser.getToolsComponents(SBOMOptions.isHashesEnabled()));
        return Collections.unmodifiableList(toolsComponents);
    }
}
