package com.oracle.svm.enterprise.hosted.obfuscation;

import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.jdk.Resources;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.reflect.ReflectionHostedSupport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Builds the {@link ObfuscationData} needed by other obfuscation components, e.g. the
 * {@link ObfuscationIgnoreList}, from information provided by {@link SVMHost},
 * {@link ReflectionHostedSupport} and the registered resources.
 */
final class ObfuscationDataFactory {

    private record ResourceAssociated(Set<String> modules, Set<String> packages) {
    }

    private record ClassForNameResults(Set<String> classNames, Set<String> packageNames) {
    }

    /**
     * Retrieve the information needed to construct obfuscation data from the analysis.
     *
     * @return ObfuscationData from the analysis, linking the entities that cannot be obfuscated
     *         with sets of modules, packages, and classes that are included in the image.
     */
    static ObfuscationData build(AnalysisUniverse universe, Set<String> applicationModuleNames) {
        // The cast assumes the host VM is an SVMHost.
        SVMHost hostVM = (SVMHost) universe.hostVM();

        /*
         * Obtain a list of all the types that the analysis has found to be reachable. This provides
         * all the classes that are included in the image.
         */
        List<AnalysisType> reachableAnalysisTypes = universe.getTypes().stream().filter(AnalysisType::isReachable).toList();

        Set<DynamicHub> reachableDynamicHubs = fetchReachableDynamicHubs(universe, hostVM);

        Set<String> reachableClasses = reachableDynamicHubs.stream().map(DynamicHub::getName).collect(Collectors.toUnmodifiableSet());
        Set<String> reachableAnnotations = fetchReachableAnnotations(reachableDynamicHubs);

        ClassForNameResults classForNameResults = fetchClassForNameKnownClasses();

        ResourceAssociated resourceAssociatedModulesAndPackages = fetchResourceAssociatedModulesAndPackages(reachableDynamicHubs);

        // Nulls are dropped for the stored set. The unfiltered set is still passed to the package
        // lookup below, where it is only used with contains.
        Set<String> nonNullApplicationModuleNames = applicationModuleNames.stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());

        Set<String> internalModuleNames = fetchNonApplicationModuleNames(reachableAnalysisTypes, nonNullApplicationModuleNames);

        Set<String> reachableApplicationPackageNames = fetchApplicationPackageNames(applicationModuleNames, reachableAnalysisTypes);

        Map<String, PackageMetadata> packageNameToModuleMap = fetchPackageNameToModuleMap(reachableAnalysisTypes);

        return new ObfuscationData(reachableClasses,
                        reachableAnnotations,
                        classForNameResults.classNames(),
                        classForNameResults.packageNames(),
                        resourceAssociatedModulesAndPackages.modules(),
                        resourceAssociatedModulesAndPackages.packages(),
                        nonNullApplicationModuleNames,
                        internalModuleNames,
                        reachableApplicationPackageNames,
                        packageNameToModuleMap);
    }

    private static Set<String> fetchApplicationPackageNames(Set<String> applicationModuleNames, List<AnalysisType> analysisTypes) {
        // The unnamed module counts as application code here, matching isModuleOutOfScope.
        return analysisTypes.stream()
                        // drop types with no underlying Java Class
                        .map(AnalysisType::getJavaClass)
                        .filter(Objects::nonNull)
                        // keep only types in the unnamed module or in application modules
                        .filter(c -> (!c.getModule().isNamed() || applicationModuleNames.contains(c.getModule().getName())))
                        .map(Class::getPackageName)
                        .collect(Collectors.toUnmodifiableSet());
    }

    private static Map<String, PackageMetadata> fetchPackageNameToModuleMap(List<AnalysisType> reachableAnalysisTypes) {
        Map<String, PackageMetadata> packageNameToModuleMap = new HashMap<>();
        reachableAnalysisTypes.forEach(type -> {
            // This assumes every reachable type has a Java class, unlike
            // fetchApplicationPackageNames, which filters out nulls.
            String packageName = type.getJavaClass().getPackageName();
            PackageMetadata existingPackageMetadata = packageNameToModuleMap.get(packageName);
            if (existingPackageMetadata == null) {
                // The first type seen for a package fixes its metadata; later types of the same
                // package only add source file names.
                packageNameToModuleMap.put(packageName, PackageMetadata.create(type));
            } else {
                PackageMetadata.addSourceFileName(existingPackageMetadata, type);
            }
        });
        // The returned map is an immutable copy.
        return Map.copyOf(packageNameToModuleMap);
    }

    private static Set<String> fetchNonApplicationModuleNames(List<AnalysisType> types, Set<String> applicationModuleNames) {
        Set<String> result = new HashSet<>();
        for (AnalysisType type : types) {
            Module m = type.getJavaClass().getModule();
            if (m.isNamed() && !applicationModuleNames.contains(m.getName())) {
                result.add(m.getName());
            }
        }
        return result;
    }

    /**
     * Create a set of type names from the supplied set of reachable DynamicHubs that represent an
     * Annotation. The names are stripped of array syntax.
     *
     * @param reachableDynamicHubs the set of reachable DynamicHubs discovered from the analysis.
     * @return set of names of all reachable annotations.
     */
    private static Set<String> fetchReachableAnnotations(Set<DynamicHub> reachableDynamicHubs) {
        return reachableDynamicHubs.stream()
                        .filter(dh -> dh.getHostedJavaClass().isAnnotation())
                        .map(DynamicHub::getName)
                        .flatMap(n -> ObfuscationUtils.TypeWithArrayDepth.createWithCheck(n).stream())
                        .map(ObfuscationUtils.TypeWithArrayDepth::strippedName)
                        .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Get the set of class names known to {@link ReflectionHostedSupport#getKnownClassNames()},
     * together with the package names of those classes.
     *
     * @return The known class names and their package names.
     */
    private static ClassForNameResults fetchClassForNameKnownClasses() {
        Set<String> classNames = new HashSet<>();
        Set<String> packageNames = new HashSet<>();

        ImageSingletons.lookup(ReflectionHostedSupport.class)
                        .getKnownClassNames().forEach(className -> {
                            classNames.add(className);
                            ObfuscationUtils.getPackageName(className).ifPresent(packageNames::add);
                        });
        // These sets stay mutable.
        return new ClassForNameResults(classNames, packageNames);
    }

    /**
     * Get the set of DynamicHubs of all reachable types.
     *
     * @param universe the AnalysisUniverse, from which the set of created types are known.
     * @param hostVM the interface to the SVMHost
     * @return The set of DynamicHubs of the reachable types.
     */
    private static Set<DynamicHub> fetchReachableDynamicHubs(AnalysisUniverse universe, SVMHost hostVM) {
        return universe.getTypes().stream()
                        .filter(AnalysisType::isReachable)
                        .map(hostVM::dynamicHub)
                        .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Collect the module names of registered resources that belong to a named module, and the
     * reachable package names that are mentioned in the paths of other registered resources.
     *
     * @param reachableClasses the set of DynamicHubs of reachable classes
     * @return A record that holds the set of module names and the set of package names associated
     *         with resources in the build.
     */
    private static ResourceAssociated fetchResourceAssociatedModulesAndPackages(Set<DynamicHub> reachableClasses) {
        Set<String> registeredResourceModules = new HashSet<>();
        Set<String> registeredResourcePackages = new HashSet<>();

        Set<String> reachablePackages = reachableClasses.stream().map(DynamicHub::getPackageName).collect(Collectors.toUnmodifiableSet());

        for (Resources.ModuleResourceKey moduleResourceKey : Resources.currentLayer().resources().getKeys()) {
            String moduleName = moduleResourceKey.getModuleName();

            // A resource in a named module records only its module; its path is not scanned for
            // packages.
            if (moduleName != null) {
                // resource belongs to a named module
                registeredResourceModules.add(moduleName);
                continue;
            }

            // regular resource name, collect packages which the resource path mentions
            String resourceName = moduleResourceKey.resource();
            // For example, "com/x/y.txt" gives the candidates "com.x" and "com", and the file name
            // itself is never tried.
            List<String> pathParts = Arrays.asList(resourceName.split("/"));

            /*
             * Every proper prefix of the path, excluding the last element, is a candidate package
             * name; keep those that are reachable packages.
             */
            for (int i = pathParts.size() - 1; i > 0; i--) {
                String packageName = String.join(".", pathParts.subList(0, i));
                if (reachablePackages.contains(packageName)) {
                    registeredResourcePackages.add(packageName);
                }
            }
        }
        return new ResourceAssociated(registeredResourceModules, registeredResourcePackages);
    }
}
