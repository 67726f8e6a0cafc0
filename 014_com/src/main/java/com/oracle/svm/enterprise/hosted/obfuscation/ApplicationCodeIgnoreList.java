package com.oracle.svm.enterprise.hosted.obfuscation;

import com.oracle.svm.core.reflect.proxy.DynamicProxySupport;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import jdk.graal.compiler.java.LambdaUtils;

/**
 * Ignore list implementation which implements the policy governing ignored Strings. See method
 * documentation for details of the policy.
 */
final class ApplicationCodeIgnoreList implements ObfuscationIgnoreList {

    /**
     * Package names that start with any of these prefixes are always out of scope, whatever
     * modules or packages the analysis found.
     */
    private static final Set<String> outOfScopePackagePrefixes = Set.of("org.junit",
                    "org.apiguardian.api",
                    "org.opentest4j");

    // classes to totally deny encoding of their metadata (names)
    private static final Set<String> denyListedClasses = Set.of("org.thymeleaf.spring5.expression.Mvc",
                    "org.thymeleaf.spring6.expression.Mvc",
                    "com.oracle.oci.sfw.micronaut.discovery.OciDistributedPropertySourceLocator");

    // package prefixes whose names are never encoded
    private static final Set<String> denyListedPackagePrefixes = Set.of("com.oracle.jipher");

    /**
     * Every policy decision reads from this data; it is taken as built once, before any query.
     */
    private final ObfuscationData data;

    ApplicationCodeIgnoreList(ObfuscationData data) {
        this.data = data;
    }

    /**
     * A named module is out of scope unless it is one of the application modules. The unnamed
     * module (null or empty name) is never out of scope.
     */
    @Override
    public boolean isModuleOutOfScope(String moduleName) {
        if (moduleName == null || moduleName.isEmpty()) {
            return false;
        }

        // A named module is in scope only when it is one of the application module names the data
        // holds.
        return !data.applicationModuleNames().contains(moduleName);
    }

    @Override
    public boolean isPackageOutOfScope(String packageName) {
        Objects.requireNonNull(packageName);

        // Out of scope if any check holds: a listed prefix, a package not among the application
        // packages, or an owning module that is itself out of scope. A package with no module
        // metadata skips the last check.
        return matchesPrefix(packageName, outOfScopePackagePrefixes) ||
                        // packages not seen by SVM are disregarded
                        !data.applicationPackages().contains(packageName) ||
                        // delegate to module as a fallback
                        isDisregardedFromOtherCheck(packageName, this::moduleFromPackageName, this::isModuleOutOfScope);
    }

    @Override
    public boolean isClassOutOfScope(String className) {
        Objects.requireNonNull(className);

        return ObfuscationUtils.isPrimitiveType(className) ||
                        ObfuscationUtils.isPrimitiveTypeArray(className) ||
                        isDisregardedFromOtherCheck(className, ObfuscationUtils::getPackageName, this::isPackageOutOfScope);
    }

    /**
     * Modules referred to from resources keep their names (only simple class names are encoded);
     * all other modules are fully obfuscated.
     */
    @Override
    public ObfuscationAction getModuleObfuscationAction(String moduleName) {
        Objects.requireNonNull(moduleName);

        // Any module that resources refer to keeps its name, so lookups by module name in
        // resources still resolve.
        final boolean skipObfuscation = data.modulesReferredToFromResources().contains(moduleName);
        return skipObfuscation ? ObfuscationAction.CLASS_SIMPLE_NAME : ObfuscationAction.FULL;
    }

    @Override
    public ObfuscationAction getPackageObfuscationAction(String packageName) {
        Objects.requireNonNull(packageName);

        // first lookup action on the parent
        ObfuscationAction moduleAction = otherAction(packageName, this::moduleFromPackageName, this::getModuleObfuscationAction)
                        // or fully obfuscate the name if no other action can be taken
                        .orElse(ObfuscationAction.FULL);

        final boolean skipObfuscation = matchesPrefix(packageName, denyListedPackagePrefixes) ||
                        moduleAction == ObfuscationAction.NONE;

        if (skipObfuscation) {
            return ObfuscationAction.NONE;
        }

        // Any of these keeps the package name readable while simple class names are still encoded.
        // The package may come from a resource path or from Class.forName, which both need the
        // real package.
        final boolean onlySimpleName = moduleAction.equals(ObfuscationAction.CLASS_SIMPLE_NAME) ||
                        data.packagesReferredToFromResources().contains(packageName) ||
                        data.classForNameKnownPackages().contains(packageName);

        if (onlySimpleName) {
            return ObfuscationAction.CLASS_SIMPLE_NAME;
        }

        return ObfuscationAction.FULL;
    }

    @Override
    public ObfuscationAction getClassObfuscationAction(String className) {
        Objects.requireNonNull(className);

        // first lookup action on the parent package
        final ObfuscationAction actionOnPackage = otherAction(className, ObfuscationUtils::getPackageName, this::getPackageObfuscationAction)
                        // or fully obfuscate the name if no other action can be taken
                        .orElse(ObfuscationAction.FULL);

        // Reflection-known, annotation, listed, lambda and proxy class names all keep their full
        // name. Lambda and proxy names are matched by pattern, so encoding them would break those
        // matches.
        final boolean skipObfuscation = data.classForNameKnownClasses().contains(className) ||
                        data.annotations().contains(className) ||
                        denyListedClasses.contains(className) ||
                        LambdaUtils.isLambdaClassName(className) ||
                        DynamicProxySupport.PROXY_CLASS_NAME_PATTERN.matcher(className).matches() ||
                        actionOnPackage == ObfuscationAction.NONE;

        if (skipObfuscation) {
            return ObfuscationAction.NONE;
        }

        // A class never gets a weaker action than its package: NONE was handled above, and
        // CLASS_SIMPLE_NAME is passed on.
        return actionOnPackage == ObfuscationAction.CLASS_SIMPLE_NAME ? ObfuscationAction.CLASS_SIMPLE_NAME : ObfuscationAction.FULL;
    }

    /**
     * Returns false when the mapper gives nothing, so a missing parent never makes a symbol out of
     * scope.
     */
    private static boolean isDisregardedFromOtherCheck(String symbol, Function<String, Optional<String>> otherCheckMapper, Function<String, Boolean> otherCheckDisregards) {
        Optional<String> optionalSymbol = otherCheckMapper.apply(symbol);
        return optionalSymbol.isPresent() && otherCheckDisregards.apply(optionalSymbol.get());
    }

    /**
     * Look up the non-encoded module name from the supplied package name.
     */
    private Optional<String> moduleFromPackageName(String packageName) {
        // The module name comes only from the metadata map, so packages missing from the reachable
        // types give an empty result.
        PackageMetadata packageMetadata = data.packageNameToMetadata().get(packageName);
        if (packageMetadata != null) {
            return Optional.of(packageMetadata.moduleName());
        }
        return Optional.empty();
    }

    /**
     * Helper method to substitute a String for another in a matching function, returning the result
     * inside an Optional, if the String was substituted, or an empty Optional if it was not. It is
     * used to gather information from the <em>other</em> symbol type, e.g. package for a class or
     * module for a package, in order to push down some of the policy checking, rather than repeat
     * it at each level.
     *
     * @param symbol the name to be looked up.
     * @param otherCheckMapper the function that maps from the <em>symbol</em> parameter to a new
     *            name, e.g. a package name from a class name, or a module name from package name.
     * @param otherCheckAction the function that decides the action for the <em>other</em> String.
     * @return an Optional containing the result of <em>otherCheckAction</em> if the new name is
     *         present.
     */
    private static Optional<ObfuscationAction> otherAction(String symbol, Function<String, Optional<String>> otherCheckMapper, Function<String, ObfuscationAction> otherCheckAction) {
        Optional<String> optionalMappedSymbol = otherCheckMapper.apply(symbol);
        return optionalMappedSymbol.map(otherCheckAction);
    }

    /**
     * Match the supplied symbol against all of the prefixes in the second parameter.
     *
     * @param symbol the package or class name to be looked up to see whether it is a match.
     * @param prefixes the prefixes to match the symbol against.
     * @return true if the symbol starts with any of the prefixes.
     */
    private static boolean matchesPrefix(String symbol, Set<String> prefixes) {
        // This is a plain startsWith test, not split on dots. For example "org.junitx" matches the
        // prefix "org.junit".
        return prefixes.stream().anyMatch(symbol::startsWith);
    }
}
