package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.graal.pointsto.meta.InvokeInfo;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.hosted.DeadlockWatchdog;
import com.oracle.svm.util.JVMCIReflectionUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collector;

import jdk.graal.compiler.java.LambdaUtils;
import jdk.graal.compiler.vmaccess.ResolvedJavaModule;

/**
 * Collects the components of one image build in two passes: types are first mapped to components,
 * then calls between reachable methods become component dependencies. Each instance is used for a
 * single produceSBOM call.
 */
abstract class SBOMProducer {

    protected final Set<Component> components = new HashSet<>();
    /** The {@link Component} that contains the main entry point class. */
    private Component mainComponent = null;

    /**
     * Null when hashes are disabled, which makes computeComponentHashesIfNeeded return at once.
     */
    private final ComponentHasher componentHasher = SBOMOptions.isHashesEnabled() ? new ComponentHasher() : null;

    /**
     * Cache for mapping code location URIs and package names to matched SBOM components during the
     * analysis.
     */
    private final Map<URI, Map<String, Optional<Component>>> packageNameComponent;
    /**
     * Filled only at the end of findComponents, so lookups by URI during the dependency pass see
     * every discovered component, including ambiguous ones.
     */
    private final Map<URI, Set<Component>> uriToComponentsCache = new HashMap<>();

    /** Cache for missing class types not associated with any component */
    private final Set<String> missingTypes = new HashSet<>();

    private final String classNameEntryPoint;

    /** Extracts Components from code locations */
    private final ComponentExtractor componentExtractor;
    private final DeadlockWatchdog watchdog;
    private final InternalComponents internalComponents;

    /**
     * Components to be excluded from the SBOM, e.g. graal_enterprise.
     */
    private static final Set<Coordinate> coordinatesToNotIncludeInSBOM = Set.of(
                    new Coordinate(InternalComponents.GraalCoordinate.graalCompilerCoordinate.groupId(), "graal_enterprise"),
                    InternalComponents.GraalCoordinate.invalidGraalEnterpriseCoordinate);

    /**
     * The package map is passed in rather than created here, so a subclass can hand in a map that
     * is already filled. Registering as a consumer here is paired with deregisterConsumer at the
     * end of findComponents.
     */
    SBOMProducer(Map<URI, Map<String, Optional<Component>>> packageNameComponent) {
        this.packageNameComponent = packageNameComponent;
        this.componentExtractor = ComponentExtractor.singleton();
        this.componentExtractor.registerConsumer();
        this.watchdog = DeadlockWatchdog.singleton();
        this.internalComponents = InternalComponents.singleton();
        this.classNameEntryPoint = SubstrateOptions.Class.getValue();
    }

    /**
     * Get path or URI to code source. Returns null if there is none or it is not a valid URI.
     */
    private static URI getCodeLocation(AnalysisType type) {
        URL location = JVMCIReflectionUtil.getOrigin(type);
        if (location == null) {
            return null;
        }
        try {
            return location.toURI();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Unnamed modules get a fixed placeholder string, so module-based checks compare against that
     * text instead of null.
     */
    static String getModuleName(AnalysisType type) {
        ResolvedJavaModule module = JVMCIReflectionUtil.getModule(type);
        return module.isNamed() ? module.getName() : "unnamed module";
    }

    /**
     * matchedComponent is present only for a unique match. missingType is true only when no
     * candidate component was found at all; ambiguous results have neither.
     */
    record OnTypeFoundReturnValue(Optional<Component> matchedComponent, boolean missingType) {
        static OnTypeFoundReturnValue missing() {
            return new OnTypeFoundReturnValue(Optional.empty(), true);
        }

        static OnTypeFoundReturnValue matched(Component matchedComponent) {
            assert matchedComponent != null;
            return new OnTypeFoundReturnValue(Optional.of(matchedComponent), false);
        }

        static OnTypeFoundReturnValue ambiguous() {
            return new OnTypeFoundReturnValue(Optional.empty(), false);
        }
    }

    record ProduceSBOMOutcome(SBOM sbom, List<String> missingTypes) {
    }

    record TypeReference(String packageName, URI uri) {
    }

    static SBOMProducer createProducer() {
        return CollaborativeSBOMProducer.createIfPossible()
                        .orElseGet(StandaloneSBOMProducer::new);
    }

    /**
     * The order matters. Dependencies need the complete component set and the URI cache built by
     * findComponents. Disallowed components are removed before the strict checks and hashing, so
     * they never cause errors or get hashed.
     */
    ProduceSBOMOutcome produceSBOM(AnalysisUniverse universe) {

        findComponents(universe);
        findDependencies(universe);
        /*
         * After finding components we need to remove any disallowed components from the SBOM
         * and their dependencies.
         */
        removeAnyDisallowedComponents();

        // Sorted so the strict-mode error and the returned list are deterministic, whatever the
        // HashSet iteration order.
        List<String> sortedMissingTypes = missingTypes.stream().sorted().toList();
        throwErrorIfMissingTypesAndStrict(sortedMissingTypes);

        // Compute the missing hashes as soon as possible to raise error before
        // producing the final SBOM.
        computeComponentHashesIfNeeded(components);

        SBOM sbom = produceFinalSBOM();
        return new ProduceSBOMOutcome(sbom, sortedMissingTypes);
    }

    private void findComponents(AnalysisUniverse universe) {
        /*
         * Components included by default in every native image are added up front.
         */
        components.addAll(internalComponents.componentsAlwaysPresentInImage());
        /*
         * By default, SBOM includes only component-level metadata. When class-level metadata is
         * enabled, module metadata is attached to the components as well.
         */
        boolean isClassLevelEnabled = SBOMOptions.isClassLevelEnabled();
        if (isClassLevelEnabled) {
            /*
             * For classes that cannot be traced back to a component, we associate the metadata with
             * the 'unresolvedMetadata` component to ensure it is captured in the SBOM.
             */
            components.add(internalComponents.unresolvedMetadataComponent);
        }

        // The checks run in priority order. Svm classes, then JDK modules, then types with no code
        // source are handled before any component lookup, so they never reach onTypeFound or the
        // missing-type list.
        for (AnalysisType analysisType : universe.getTypes()) {
            // Use isReachable rather than isInTypeCheck for userType test.
            if (!analysisType.isReachable() || skipType(analysisType)) {
                continue;
            }
            ClassLevelMetadata.ModuleMetadata moduleMetadata = null;
            if (isClassLevelEnabled) {
                moduleMetadata = ClassLevelMetadata.ModuleMetadata.create(analysisType).orElse(null);
            }

            String className = analysisType.toClassName();
            if (InternalComponents.belongsToSvmComponent(className)) {
                internalComponents.svmComponent.addMetadata(moduleMetadata);
                continue;
            }

            if (internalComponents.belongsToOracleJDKComponent(getModuleName(analysisType))) {
                internalComponents.oracleGraalVMComponent.addMetadata(moduleMetadata);
                continue;
            }

            URI uri = getCodeLocation(analysisType);
            // When class-level metadata is off, moduleMetadata is null here. The unresolved
            // component was not added either, and is dropped again below if it has no metadata.
            if (uri == null) { // no code source
                internalComponents.unresolvedMetadataComponent.addMetadata(moduleMetadata);
                continue;
            }

            OnTypeFoundReturnValue outcome = onTypeFound(JVMCIReflectionUtil.getPackageName(analysisType), uri);
            Optional<Component> optionalMatchedComponent = outcome.matchedComponent();
            if (optionalMatchedComponent.isPresent()) {
                Component matchedComponent = optionalMatchedComponent.get();
                // Svm metadata is attached only in the branch above, so a lookup that lands on the
                // svm component does not add it twice.
                if (isClassLevelEnabled && !matchedComponent.equals(internalComponents.svmComponent)) {
                    matchedComponent.addMetadata(moduleMetadata);
                }
                // Only the first type that matches the entry-point class name sets mainComponent.
                // If the entry class never gets a unique match, mainComponent stays null.
                if (mainComponent == null && classNameEntryPoint.equals(className)) {
                    mainComponent = matchedComponent;
                }
            } else {
                if (isClassLevelEnabled) {
                    internalComponents.unresolvedMetadataComponent.addMetadata(moduleMetadata);
                }
            }

            // Types without a canonical name, such as hidden, local or anonymous classes, are not
            // reported as missing.
            if (outcome.missingType && canonicalClassNameExists(analysisType)) {
                missingTypes.add(className);
            }
            watchdog.recordActivity();
        }
        // Must come after the type loop; component lookups below this point use only the caches.
        componentExtractor.deregisterConsumer();

        /*
         * The `unresolvedMetadataComponent` should only be included in the SBOM if some metadata
         * were found.
         */
        if (internalComponents.unresolvedMetadataComponent.getMetadata().isEmpty()) {
            components.remove(internalComponents.unresolvedMetadataComponent);
        }

        /* Mapping URIs to discovered components */
        components.stream()
                        .filter(c -> c.getUri().isPresent())
                        .forEach(c -> uriToComponentsCache.computeIfAbsent(c.getUri().get(), uri -> new HashSet<>()).add(c));
    }

    /**
     * Handles a type found by recording the associated component. A previously matched component
     * for the URI and package is returned immediately. Otherwise it attempts to find a component
     * by {@code packageName}.
     */
    private OnTypeFoundReturnValue onTypeFound(String packageName, URI uri) {
        // The shared cache is checked first. Only unique matches are ever stored there, so
        // ambiguous packages are resolved again on each call.
        Component matchedComponent = getMatchedComponent(uri, packageName);
        if (matchedComponent != null) {
            components.add(matchedComponent);
            return OnTypeFoundReturnValue.matched(matchedComponent);
        }

        /*
         * A uniquely matched component is cached to avoid redundant calculations.
         */
        Optional<Set<Component>> optionalComponents = componentExtractor.getComponents(uri, packageName);
        // Both an empty Optional and an empty set count as "no candidates" and give missing().
        if (!optionalComponents.isEmpty() && !optionalComponents.get().isEmpty()) {
            // The map entry for the URI is created even when the match later turns out to be
            // ambiguous.
            Map<String, Optional<Component>> packageMap = packageNameComponent.computeIfAbsent(uri, k -> new HashMap<>());
            Set<Component> possibleComponents = optionalComponents.get();
            matchedComponent = ComponentMatcher.matchComponent(packageName, possibleComponents);
            /* Component matching resulted in a unique choice */
            if (matchedComponent != null) {
                components.add(matchedComponent);
                packageMap.put(packageName, Optional.of(matchedComponent));
                return OnTypeFoundReturnValue.matched(matchedComponent);
            } else {
                assert possibleComponents.size() > 1; // Else matchedComponent != null
                // All candidates are kept in the SBOM, so an ambiguous package is still reported
                // through every possible component.
                components.addAll(possibleComponents);
                return OnTypeFoundReturnValue.ambiguous();
            }
        }
        return OnTypeFoundReturnValue.missing();
    }

    private void findDependencies(AnalysisUniverse universe) {
        // Runs in parallel. Each method gives its own map, or null, and these are merged.
        // mergeDependencies tolerates null only as its second argument.
        Map<Component, Set<TypeReference>> dependencies = universe.getMethods().parallelStream()
                        .collect(Collector.of(HashMap::new,
                                        (accumulatedMap, method) -> mergeDependencies(accumulatedMap, getDependenciesFromMethod(method)),
                                        SBOMProducer::mergeDependencies));

        /*
         * There may be several components with the same URI, therefore all of them are used as
         * dependencies if no unique match exists.
         */
        dependencies.entrySet().parallelStream().forEach(entry -> {
            Component caller = entry.getKey();
            for (TypeReference typeReference : entry.getValue()) {
                Set<Component> matchedOrAllComponentsAtUri = getMatchedOrAllComponentsAtUri(typeReference);
                if (matchedOrAllComponentsAtUri != null) {
                    caller.addDependencies(computeDependencies(caller, matchedOrAllComponentsAtUri));
                }
            }
        });
    }

    private static boolean skipType(AnalysisType type) {
        return type == null || LambdaUtils.isLambdaType(type);
    }

    /**
     * Returns null rather than an empty map for every kind of skip. mergeDependencies treats null
     * as "nothing to add".
     */
    private Map<Component, Set<TypeReference>> getDependenciesFromMethod(AnalysisMethod analysisMethod) {
        if (!analysisMethod.isReachable()) {
            return null;
        }
        var declaringType = analysisMethod.getDeclaringClass();
        if (skipType(declaringType)) {
            return null;
        }

        /*
         * Dependencies of internal GraalVM components are ignored.
         */
        if (internalComponents.belongsToOracleJDKComponent(SBOMProducer.getModuleName(declaringType)) ||
                        InternalComponents.belongsToSvmComponent(declaringType.toClassName())) {
            return null;
        }

        /* No dependencies for types without a code location */
        URI uri = getCodeLocation(declaringType);
        if (uri == null) {
            return null;
        }

        String declaringPackageName = JVMCIReflectionUtil.getPackageName(declaringType);
        TypeReference caller = new TypeReference(declaringPackageName, uri);
        // If the caller cannot be resolved to any component, its calls produce no dependencies at
        // all.
        Set<Component> callerComponents = getMatchedOrAllComponentsAtUri(caller);
        if (callerComponents == null || callerComponents.isEmpty()) {
            return null;
        }
        watchdog.recordActivity();

        Map<Component, Set<TypeReference>> dependencies = new HashMap<>();
        for (InvokeInfo invokeInfo : analysisMethod.getInvokes()) {
            for (AnalysisMethod dependencyAnalysisMethod : invokeInfo.getAllCallees()) {
                // The callee must be both reachable and actually invoked; reachability alone is
                // not enough.
                if (!dependencyAnalysisMethod.isReachable() || !dependencyAnalysisMethod.isInvoked()) {
                    continue;
                }

                /* Identify the origin of the callee to resolve it to a component */
                AnalysisType dependencyType = dependencyAnalysisMethod.getDeclaringClass();
                if (dependencyType == null) {
                    continue;
                }
                URI dependencyUri = SBOMProducer.getCodeLocation(dependencyType);
                if (dependencyUri == null) {
                    continue;
                }

                String dependencyPackageName = JVMCIReflectionUtil.getPackageName(dependencyType);
                // Calls within the same type or package are ignored only when the URI is the same
                // as well. The same package name in another jar still counts as a dependency.
                if ((declaringType.equals(dependencyType) || declaringPackageName.equals(dependencyPackageName)) && uri.equals(dependencyUri)) {
                    /*
                     * No dependencies between classes in the same package and uri
                     */
                    continue;
                }
                /* Do not create a dependency from a JRT module to code outside the JRT */
                if (internalComponents.jrtUriToComponentCoordinate.containsKey(uri) && !internalComponents.jrtUriToComponentCoordinate.containsKey(dependencyUri)) {
                    continue;
                }
                TypeReference callee = new TypeReference(dependencyPackageName, dependencyUri);
                for (Component callerComponent : callerComponents) {
                    dependencies.computeIfAbsent(callerComponent, (any) -> new HashSet<>()).add(callee);
                }
            }
        }
        return dependencies;
    }

    /**
     * Changes map1 in place and returns it. That is what the collector's accumulator and combiner
     * expect.
     */
    private static Map<Component, Set<TypeReference>> mergeDependencies(Map<Component, Set<TypeReference>> map1,
                    Map<Component, Set<TypeReference>> map2) {
        /* Can happen, if some methods don't have dependencies */
        if (map2 == null) {
            return map1;
        }
        for (var e2 : map2.entrySet()) {
            map1.computeIfAbsent(e2.getKey(), (any) -> new HashSet<>()).addAll(e2.getValue());
        }
        return map1;
    }

    /**
     * Assumes mainComponent was found. If it is null, remove(null) does nothing and the Components
     * constructor receives null.
     */
    private SBOM produceFinalSBOM() {
        /*
         * Ensuring the mainComponent is excluded from all the other components, regardless of
         * whether it is a user or a dependency.
         */
        components.remove(mainComponent);

        Collection<Component> toolsComponents = getToolsComponents();
        assert !toolsComponents.isEmpty();
        assert !components.isEmpty();
        Components sbomComponents = new Components(toolsComponents, mainComponent, components);
        SBOMFormat sbomFormat = new CycloneDXFormat();
        return new SBOM(sbomComponents, sbomFormat);
    }

    /**
     * Keeps only components equal to the native-image coordinate. produceFinalSBOM asserts that at
     * least one exists.
     */
    protected List<Component> getToolsComponents() {
        return components.stream()
                        .filter(c -> InternalComponents.singleton().getNativeImageComponentCoordinate().equals(c))
                        .toList();
    }

    /**
     * Recursion mirrors Java's canonical-name rules. For example, int[][] checks int; Outer.Inner
     * checks Outer; an anonymous class gives false.
     */
    private static boolean canonicalClassNameExists(AnalysisType type) {
        /*
         * Any failure while inspecting the type is treated as a missing canonical name.
         */
        try {
            if (type.isArray()) {
                return canonicalClassNameExists(type.getComponentType());
            }
            /*
             * Hidden, local and anonymous classes have no canonical name.
             */
            if (type.isHidden() || isLocalOrAnonymousClass(type)) {
                return false;
            }
            AnalysisType enclosingClass = type.getEnclosingType();
            if (enclosingClass == null) {
                return true;
            }
            /*
             * A member class has a canonical name only if its enclosing class has one.
             */
            return canonicalClassNameExists(enclosingClass);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * We check enclosing method as this covers local classes and anonymous classes.
     */
    private static boolean isLocalOrAnonymousClass(AnalysisType aClass) {
        return aClass.getEnclosingMethod() != null;
    }

    /**
     * The base implementation returns the callees unchanged.
     */
    protected Set<Component> computeDependencies(Component caller, Set<Component> callees) {
        return callees;
    }

    /**
     * Returns the SBOM component that should be used as a dependency.
     */
    private Set<Component> getMatchedOrAllComponentsAtUri(TypeReference type) {
        Component matchedComponent = getMatchedComponent(type.uri(), type.packageName());
        if (matchedComponent != null) {
            return Set.of(matchedComponent);
        } else {
            /*
             * Without a unique match, all components found at the URI are used.
             */
            assert !uriToComponentsCache.isEmpty() : String.format(
                            "No URI to component mapping found for package name '%s' at URI '%s'. " +
                                            "All components should be identified during the first pass.",
                            type.packageName(), type.uri());
            // Gives null when no component is known at the URI. Callers must check for null.
            return uriToComponentsCache.getOrDefault(type.uri(), null);
        }
    }

    /**
     * Based on the packageMap, it can map a uri or package name to a matched component.
     */
    private Component getMatchedComponent(URI uri, String packageName) {
        // An Optional.empty() entry is treated the same as having no entry.
        Map<String, Optional<Component>> packageMap = packageNameComponent.get(uri);
        if (packageMap != null) {
            var optionalComponent = packageMap.get(packageName);
            if (optionalComponent != null && optionalComponent.isPresent()) {
                return optionalComponent.get();
            }
        }
        return null;
    }

    private static void throwErrorIfMissingTypesAndStrict(List<String> missingTypes) {
        if (missingTypes.isEmpty()) {
            return;
        }
        if (SBOMOptions.isStrictEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(
                            "The SBOM feature could not associate %s type(s) to a component. All types must be matched to a component when strict SBOM is enabled. If an unassociated type contains a vulnerability, SBOM scanning will not detect it. To fix this, ensure that GAV coordinates (Group ID, Artifact ID, and Version) are defined in the '%s' or '%s' files using standard formats. Listing the unassociated type(s):",
                            missingTypes.size(), "pom.properties", "MANIFEST.MF"));
            missingTypes.forEach(t -> sb.append(System.lineSeparator()).append(t));
            throw UserError.abort(sb.toString());
        }
    }

    /**
     * Removes any disallowed {@link #components} and their {@link Component#dependencies}.
     */
    private void removeAnyDisallowedComponents() {
        // Components are compared by Coordinate, so every version with a disallowed group and
        // artifact is removed.
        Predicate<Component> shouldRemove = c -> coordinatesToNotIncludeInSBOM.contains(Coordinate.fromComponent(c));
        components.removeIf(shouldRemove);
        // The dependency sets are filtered after removal, because removeIf on components alone
        // would leave removed components referenced as dependencies.
        for (Component component : components) {
            /*
             * It is possible that components with disallowed coordinates are added as dependencies
             * from other components, so they need to be removed afterwards.
             */
            component.dependencies.removeIf(shouldRemove);
        }
    }

    protected void computeComponentHashesIfNeeded(Set<Component> componentSet) {
        if (componentHasher == null) {
            return;
        }
        // Hashes are computed in parallel; addHashes is called at most once per component.
        componentSet.parallelStream()
                        .forEach(c -> componentHasher.computeHashes(c).ifPresent(c::addHashes));
        List<String> componentsMissingHashes = componentSet.stream()
                        .filter(Component::hasMissingHashes)
                        .map(Component::getId)
                        .toList();
        // Missing hashes are tolerated silently unless strict mode is on.
        if (!componentsMissingHashes.isEmpty() && SBOMOptions.isStrictEnabled()) {
            StringBuilder sb = new StringBuilder(String.format("The SBOM feature could not create hashes for %s component(s). All components must be associated to a hash when strict SBOM is enabled." +
                            " Component hashes can only be created for JAR files and GraalVM internal components, but not for classpath directories." +
                            " To fix this, package the classes belonging to the problematic component(s) to JAR files or turn off the 'strict' mode." +
                            " Listing the component(s) with missing hashes:", componentsMissingHashes.size()));
            componentsMissingHashes.forEach(c -> sb.append(System.lineSeparator()).append(c));
            throw UserError.abort(sb.toString());
        }
    }

}
