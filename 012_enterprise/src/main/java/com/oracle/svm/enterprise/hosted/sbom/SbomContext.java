package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.core.VM;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Holds the SBOM components that belong to the native image build itself.
 */
public final class SbomContext {

    static class Constants {
        /** Module name prefix of GraalVM modules. */
        static final String graalvmPrefix = "org.graalvm.";
        /** Artifact name of the GraalVM Enterprise Edition library. */
        static final String graalEnterpriseName = "graal_enterprise";
        /** Vendor identifier for Oracle-provided components. */
        private static final String oracleVendor = "oracle";
        /** Module name prefix of Oracle modules. */
        private static final String oraclePrefix = "com.oracle.";
        /** Package prefix for Substrate VM (SVM) classes. */
        private static final String svmPackage = "com.oracle.svm";
        /** Artifact name of the Graal compiler library. */
        private static final String compilerName = "compiler";
        /** GraalVM Enterprise Edition library component (com.oracle.graal:graal_enterprise). */
        static final Coordinate graalEnterpriseLibrary = new Coordinate("com.oracle.graal", graalEnterpriseName);
        /** GraalVM compiler library component (org.graalvm.compiler:compiler). */
        static final Coordinate graalCompilerLibrary = new Coordinate(graalvmPrefix + "compiler", compilerName);
        /** Native Image library component (org.graalvm.nativeimage:svm). */
        private static final Coordinate nativeImageLibrary = new Coordinate(graalvmPrefix + "nativeimage", "svm");
        /**
         * Looked up under the org.graalvm.nativeimage JRT URI, which is why getNativeImageLibrary
         * returns this rather than nativeImageLibrary.
         */
        private static final Coordinate sdkNativeImageLibrary = new Coordinate(graalvmPrefix + "sdk", "nativeimage");
        /** Oracle GraalVM library component (com.oracle:Oracle GraalVM). */
        private static final Coordinate oracleGraalVmLibrary = new Coordinate("com.oracle", "Oracle GraalVM");
        /** Collections library component (org.graalvm.sdk:collections). */
        private static final Coordinate collectionsLibrary = new Coordinate(graalvmPrefix + "sdk", "collections");
        /** Word library component (org.graalvm.sdk:word). */
        private static final Coordinate wordLibrary = new Coordinate(graalvmPrefix + "sdk", "word");

        /** JRT URI of the org.graalvm.nativeimage module. */
        private static final URI nativeImageUri = URI.create("jrt:/org.graalvm.nativeimage");
        /** JRT URI of the Graal compiler module. */
        private static final URI compilerUri = URI.create("jrt:/jdk.graal.compiler");
        /** JRT URI of the collections module. */
        private static final URI collectionsUri = URI.create("jrt:/org.graalvm.collections");
        /** JRT URI of the word module. */
        private static final URI wordUri = URI.create("jrt:/org.graalvm.word");
    }

    /**
     * Version comes from the VM singleton, so this class can only be constructed once that
     * singleton is registered.
     */
    final Component nativeImageComponent = new Component(
                    Constants.nativeImageLibrary.groupId(),
                    Constants.nativeImageLibrary.artifactId(),
                    ImageSingletons.lookup(VM.class).version,
                    Component.Source.NATIVE_IMAGE,
                    Constants.oracleVendor, null, null, null);

    final Component graalvmComponent = new Component(
                    Constants.oracleGraalVmLibrary.groupId(),
                    Constants.oracleGraalVmLibrary.artifactId(),
                    ImageSingletons.lookup(VM.class).version,
                    Component.Source.NATIVE_IMAGE,
                    Constants.oracleVendor, "graalvm_for_jdk", null, null, "", "library");

    /**
     * Placeholder identity is decided by equals against this instance in isPlaceholderComponent,
     * so its field values must stay distinct from real components.
     */
    final Component classLevelComponent = new Component("", "class-level metadata that could not be associated with a component", "",
                    Component.Source.NATIVE_IMAGE, "",
                    "", null, null, "", "data");

    /**
     * Map.ofEntries rejects duplicate keys, so adding a second entry for an existing URI fails at
     * construction.
     */
    final Map<URI, Coordinate> uriLibraries = Map.ofEntries(
                    Map.entry(Constants.compilerUri, Constants.graalCompilerLibrary),
                    Map.entry(Constants.nativeImageUri, Constants.sdkNativeImageLibrary),
                    Map.entry(Constants.collectionsUri, Constants.collectionsLibrary),
                    Map.entry(Constants.wordUri, Constants.wordLibrary));

    /**
     * Names of the Java modules in the boot module layer.
     */
    private final Set<String> bootModuleNames;

    /**
     * Lazily created singleton instance of the context.
     */
    private static SbomContext instance;

    private SbomContext() {
        // Captured once at construction; modules added to the boot layer later are not seen.
        bootModuleNames = ModuleLayer.boot().modules().stream().map(Module::getName).collect(Collectors.toSet());
    }

    /**
     * Returns the canonical {@code SbomContext} singleton instance.
     */
    public static SbomContext getInstance() {
        // Unsynchronized lazy creation; concurrent first calls may each build an instance.
        if (instance == null) {
            instance = new SbomContext();
        }
        return instance;
    }

    /**
     * Gets the set of SBOM components that are currently active in this native image.
     *
     * @return set containing all components that contribute to the current image
     */
    Set<Component> getComponents() {
        return Set.of(nativeImageComponent, graalvmComponent);
    }

    Coordinate getNativeImageLibrary() {
        return uriLibraries.get(Constants.nativeImageUri);
    }

    /**
     * Checks if a module is a non-vendor Java boot module. Non-vendor modules are those that don't
     * belong to vendor-specific namespaces like org.graalvm.* or com.oracle.*.
     *
     * @param module the Java module to evaluate
     * @return true if the module is a non-vendor Java boot layer module, false otherwise
     */
    boolean isNonVendorBootModule(Module module) {
        String moduleName = module.getName();
        if (moduleName == null) {
            return false;
        }
        // Vendor prefixes are checked before boot membership, so org.graalvm.* and com.oracle.*
        // boot modules return false.
        if (Set.of(Constants.graalvmPrefix, Constants.oraclePrefix).stream().anyMatch(moduleName::startsWith)) {
            return false;
        }
        return bootModuleNames.contains(moduleName);
    }

    /**
     * Checks whether the given package name corresponds to a package in the Substrate VM. These are
     * all classes in the `com.oracle.svm` namespace.
     */
    static boolean isSvmPackage(String packageName) {
        if (packageName == null) {
            return false;
        }
        // Plain prefix match: "com.oracle.svmx" also counts as an SVM package.
        return packageName.startsWith(Constants.svmPackage);
    }

    Optional<Set<Component>> componentsForUri(URI uri) {
        // Only jrt URIs yield components; every other scheme returns empty.
        if ("jrt".equals(uri.getScheme())) {
            TreeSet<Component> components = new TreeSet<>(new Component.ComponentComparator());
            // Known modules take the fixed group and artifact from uriLibraries instead of the
            // path-derived name.
            if (uriLibraries.containsKey(uri)) {
                Coordinate library = uriLibraries.get(uri);
                components.add(new Component(library.groupId(), library.artifactId(),
                                nativeImageComponent.getVersion(), nativeImageComponent.getSource(), Constants.oracleVendor, null, null, uri));
                return Optional.of(components);
            }

            // Remove leading slash for modules in the JRT fs
            Optional<Coordinate> library = Coordinate.fromPackageName(uri.getPath().substring(1));
            if (library.isEmpty()) {
                return Optional.empty();
            }
            components.add(new Component(library.get(), nativeImageComponent.getVersion(), nativeImageComponent.getSource(), uri));
            return Optional.of(components);
        }
        return Optional.empty();
    }

    public boolean isPlaceholderComponent(Component component) {
        return component.equals(classLevelComponent);
    }
}
