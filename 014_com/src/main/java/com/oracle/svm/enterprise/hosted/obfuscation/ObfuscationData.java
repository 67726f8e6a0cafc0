package com.oracle.svm.enterprise.hosted.obfuscation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Record type to hold the data that is needed to construct and query the {@link ObfuscationIgnoreList}.
 *
 * @param reachableClasses the set of fully qualified names of classes that are reachable during
 *            analysis. This list is not filtered to include only application class names.
 * @param annotations the set of fully qualified names of reachable annotation types.
 * @param classForNameKnownClasses the set of known class names registered for reflection.
 * @param classForNameKnownPackages the set of package names of the known class names.
 * @param modulesReferredToFromResources the set of module names referred to by resource files.
 * @param packagesReferredToFromResources the set of package names referred to by resource files.
 * @param applicationModuleNames the set of application module names
 * @param internalModuleNames the set of named modules of reachable types that are not application
 *            modules.
 * @param applicationPackages the set of package names of reachable types in the unnamed module or
 *            in application modules
 * @param packageNameToMetadata for every package found on the reachable type list, PackageMetadata
 *            with unencoded module name and set of unencoded source file names.
 */
record ObfuscationData(Set<String> reachableClasses,
                Set<String> annotations,
                Set<String> classForNameKnownClasses,
                Set<String> classForNameKnownPackages,
                Set<String> modulesReferredToFromResources,
                Set<String> packagesReferredToFromResources,
                Set<String> applicationModuleNames,
                Set<String> internalModuleNames,
                Set<String> applicationPackages,
                Map<String, PackageMetadata> packageNameToMetadata) {
    /**
     * The name by which to identify the unnamed module.
     */
    static final String unnamedModuleIdentifier = "";

    /**
     * Wrapper method to get the set of all module names that are involved in this build.
     *
     * @return An unmodifiable set of all module names (application and internal) involved in the
     *         build.
     */
    Set<String> allModuleNames() {
        // This set is a fresh copy, so changes to the component sets later do not reach it.
        Set<String> allModuleNames = new HashSet<>(internalModuleNames);
        allModuleNames.addAll(applicationModuleNames);
        return Collections.unmodifiableSet(allModuleNames);
    }
}
