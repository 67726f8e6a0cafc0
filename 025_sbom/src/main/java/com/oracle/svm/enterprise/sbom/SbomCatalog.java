/*
 * Holds the fixed components describing Native Image and Oracle GraalVM, and maps jrt module URIs
 * to component coordinates. One instance is created on first use. Its version fields read the VM
 * singleton from ImageSingletons, so that singleton must be registered before getInstance is first
 * called. ComponentScanner asks resolveJrtUri first for each code source. Known module URIs get
 * their coordinates from jrtUriProducts, other jrt URIs have coordinates parsed from the module
 * name, and both use the Native Image version.
 */
package com.oracle.svm.enterprise.sbom;

import com.oracle.svm.core.VM;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.graalvm.nativeimage.ImageSingletons;

final class SbomCatalog {

    /**
     * Prefixes, names and coordinates shared by the catalog; the members without private can also
     * be read by other classes in this package.
     */
    static class Constants {
        static final String GRAALVM_PREFIX = "org.graalvm.";
        static final String GRAAL_ENTERPRISE_NAME = "graal_enterprise";
        private static final String ORACLE_VENDOR = "oracle";
        private static final String ORACLE_PREFIX = "com.oracle.";
        private static final String SVM_PACKAGE = "com.oracle.svm";
        private static final String COMPILER_NAME = "compiler";
        static final Coordinates GRAAL_ENTERPRISE_PRODUCT = new Coordinates("com.oracle.graal", GRAAL_ENTERPRISE_NAME);
        static final Coordinates COMPILER_PRODUCT = new Coordinates(GRAALVM_PREFIX + COMPILER_NAME, COMPILER_NAME);
        private static final Coordinates NATIVE_IMAGE_PRODUCT = new Coordinates("org.graalvm.nativeimage", "svm");
        private static final Coordinates SDK_PRODUCT = new Coordinates("org.graalvm.sdk", "nativeimage");
        private static final Coordinates GRAALVM_PRODUCT = new Coordinates("com.oracle", "Oracle GraalVM");
        private static final Coordinates COLLECTIONS_PRODUCT = new Coordinates("org.graalvm.sdk", "collections");
        private static final Coordinates WORD_PRODUCT = new Coordinates("org.graalvm.sdk", "word");
        /**
         * These are the keys of jrtUriProducts; a jrt URI must equal one of them exactly, path
         * included, to count as known.
         */
        private static final URI NATIVE_IMAGE_URI = URI.create("jrt:/org.graalvm.nativeimage");
        private static final URI COMPILER_URI = URI.create("jrt:/jdk.graal.compiler");
        private static final URI COLLECTIONS_URI = URI.create("jrt:/org.graalvm.collections");
        private static final URI WORD_URI = URI.create("jrt:/org.graalvm.word");
    }

    /**
     * The component of Native Image itself.
     */
    final Component nativeImageComponent = new Component(
            Constants.NATIVE_IMAGE_PRODUCT.getGroup(),
            Constants.NATIVE_IMAGE_PRODUCT.getName(),
            new ArtifactVersion(ImageSingletons.lookup(VM.class).version, "graalvm-native-image"),
            Constants.ORACLE_VENDOR, null, null, null);

    /**
     * A synthetic orphan component group for metadata that could not be associated with
     * another component.
     */
    final Component orphanComponent = new Component("", "class-level metadata that could not be associated with a component",
            null, "", "", null, null, "", "data");

    /**
     * Known JRT URI keys and their corresponding product coordinates.
     */
    final Map<URI, Coordinates> jrtUriProducts = Map.ofEntries(
            Map.entry(Constants.COMPILER_URI, Constants.COMPILER_PRODUCT),
            Map.entry(Constants.NATIVE_IMAGE_URI, Constants.SDK_PRODUCT),
            Map.entry(Constants.COLLECTIONS_URI, Constants.COLLECTIONS_PRODUCT),
            Map.entry(Constants.WORD_URI, Constants.WORD_PRODUCT)
    );

    /**
     * The Oracle GraalVM component.
     */
    final Component graalvmComponent = new Component(
            Constants.GRAALVM_PRODUCT.getGroup(),
            Constants.GRAALVM_PRODUCT.getName(),
            new ArtifactVersion(ImageSingletons.lookup(VM.class).version, "graalvm-native-image"),
            Constants.ORACLE_VENDOR,
            "graalvm_for_jdk",
            null, null, "", "library"
    );

    /**
     * Filled once per catalog from the boot module layer; isExternalModule tests membership
     * against this set.
     */
    private final Set<String> bootModuleNames = ModuleLayer.boot().modules().stream()
            .map(Module::getName)
            .collect(Collectors.toSet());

    private static SbomCatalog instance;

    private SbomCatalog() {
    }

    /**
     * Creates the catalog on the first call and returns that same object on every later call.
     */
    static SbomCatalog getInstance() {
        if (instance == null) {
            instance = new SbomCatalog();
        }
        return instance;
    }

    /**
     * Returns only the Native Image and GraalVM components; the orphan component is not part of
     * this set.
     */
    Set<Component> getComponents() {
        return Set.of(nativeImageComponent, graalvmComponent);
    }

    /**
     * Returns the {@link Coordinates} registered for the native image module URI.
     */
    Coordinates getNativeImageProduct() {
        // Returns the SDK coordinates org.graalvm.sdk/nativeimage that are mapped to the native
        // image URI, not NATIVE_IMAGE_PRODUCT.
        return jrtUriProducts.get(Constants.NATIVE_IMAGE_URI);
    }

    /**
     * Returns true for boot layer modules whose names do not belong to Oracle GraalVM.
     */
    boolean isExternalModule(Module module) {
        // Unnamed modules have a null name and are never external. For example, java.sql counts
        // when it is in the boot layer, while org.graalvm.nativeimage and com.oracle.svm.x never
        // count.
        String moduleName = module.getName();
        if (moduleName == null) {
            return false;
        }
        return Set.of(Constants.GRAALVM_PREFIX, Constants.ORACLE_PREFIX).stream()
                .noneMatch(moduleName::startsWith) &&
                bootModuleNames.contains(moduleName);
    }

    static boolean isSvmPackage(String packageName) {
        return packageName != null && packageName.startsWith(Constants.SVM_PACKAGE);
    }

    /**
     * Returns a set containing the SBOM {@link Component} for a JRT {@link URI}, either from
     * the known products or derived from the URI path. Non-JRT URIs yield an empty result.
     *
     * @param jrtURI A URI referring to a JDK component.
     */
    Optional<Set<Component>> resolveJrtUri(URI jrtURI) {
        String scheme = jrtURI.getScheme();
        // Only the jrt scheme is handled, so file URIs for jars return empty and ComponentScanner
        // goes on to read the jar.
        if (!"jrt".equals(scheme)) {
            return Optional.empty();
        }

        Set<Component> result = new TreeSet<>(new Component.ComponentComparator());
        // Known modules get Oracle as vendor and reuse the Native Image component's versions.
        if (jrtUriProducts.containsKey(jrtURI)) {
            Coordinates coordinates = jrtUriProducts.get(jrtURI);
            Component component = new Component(coordinates.getGroup(), coordinates.getName(), nativeImageComponent.getVersions(),
                    Constants.ORACLE_VENDOR, null, null, jrtURI);
            result.add(component);
            return Optional.of(result);
        }

        // For jrt:/java.base the raw name is java.base; Coordinates.parse decides how that name
        // splits, and if it cannot split it, no component is returned.
        String raw = jrtURI.getPath().substring(1); // strip leading slash
        Optional<Coordinates> mavenCoordinates = Coordinates.parse(raw);
        if (mavenCoordinates.isEmpty()) {
            return Optional.empty();
        }
        Coordinates coordinates = mavenCoordinates.get();
        // Components derived from the module name also take the Native Image component's versions.
        Component component = new Component(
                coordinates,
                nativeImageComponent.getVersions(),
                jrtURI
        );
        result.add(component);
        return Optional.of(result);
    }
}
