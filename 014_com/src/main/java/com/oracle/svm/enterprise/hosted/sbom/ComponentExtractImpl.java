/*
 * Works out which software components a class-path URI belongs to, and caches the answer per URI
 * while at least one consumer is registered. A request first asks the injected JRT mapper.
 * Otherwise it opens the directory or archive behind a file: or jar: URI and walks it, using only
 * META-INF when an archive has one. Each pom.properties and MANIFEST.MF found becomes a component.
 * Components from pom.properties win over manifest ones; when neither yields any, the version is
 * cut from the JAR file name and paired with coordinates derived from the package name. I/O and
 * file-system provider failures give an empty result instead of an exception.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.ProviderNotFoundException;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.graalvm.collections.Pair;

/// First tries the JRT mapper, then POM and Manifest files found at the URI,
/// else falls back to the JAR file name and package name.
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.PartiallyLayerAware.class)
final class ComponentExtractImpl implements ComponentExtractor {
    /**
     * Both labels are compile-time constants, which lets the visitor's switch use them as case
     * labels; each is matched against the last name element of a visited file.
     */
    static final String pomPropertiesLabel = "pom.properties";
    static final String manifestLabel = "MANIFEST.MF";
    /**
     * Results per URI, including empty ones; emptied when the last consumer deregisters.
     */
    private final Map<URI, Optional<Set<Component>>> cache = new HashMap<>();
    /**
     * Counts registered consumers; reaching zero clears the cache.
     */
    private final AtomicInteger activeConsumers = new AtomicInteger(0);
    /**
     * Consulted before any file is opened; a present result is returned unchanged.
     */
    private final Function<URI, Optional<Set<Component>>> jrtToComponentMapper;

    private static final String pomFileName = "pom.xml";
    /**
     * The two file names searched for during the walk; they differ, so at most one can match a
     * given file.
     */
    private static final Set<String> manifestFiles = Set.of(manifestLabel, pomPropertiesLabel);

    /**
     * In each of these lists the order is a priority: the first label present in the manifest's
     * main attributes supplies the value.
     */
    private static final List<Attributes.Name> manifestGroupIDLabels = attributesKeyList(
                    "Implementation-Vendor",
                    "Implementation-Vendor-Id",
                    "Specification-Vendor");

    private static final List<Attributes.Name> manifestArtifactIDLabels = attributesKeyList(
                    "Implementation-Title",
                    "Specification-Title");

    private static final List<Attributes.Name> manifestPackageLabels = attributesKeyList(
                    "Bundle-SymbolicName",
                    "Automatic-Module-Name");

    /**
     * Only the first present version label is used, so one manifest yields at most one version.
     */
    private static final List<Attributes.Name> manifestVersionLabels = attributesKeyList(
                    "Implementation-Version",
                    "Specification-Version",
                    "Bundle-Version");

    ComponentExtractImpl(Function<URI, Optional<Set<Component>>> jrtToComponentMapper) {
        this.jrtToComponentMapper = jrtToComponentMapper;
    }

    /**
     * Each key becomes an Attributes.Name, which checks that it is a valid header name; the
     * returned list cannot be modified.
     */
    private static List<Attributes.Name> attributesKeyList(String... keys) {
        List<Attributes.Name> keyList = new ArrayList<>(keys.length);
        for (String key : keys) {
            keyList.add(new Attributes.Name(key));
        }
        return List.copyOf(keyList);
    }

    @Override
    public Optional<Set<Component>> getComponents(URI componentUri, String packageName) {
        // On a miss the lookup runs once and its Optional is stored under the URI. The key ignores
        // packageName, so a later call with the same URI but another package gets the first
        // answer.
        return cache.computeIfAbsent(componentUri, k -> getComponentsImpl(k, packageName));
    }

    /// Retrieves component information for a given URI and package name.
    /// Searches through multiple sources in order:
    /// 1. Direct URI-to-component mapping
    /// 2. Maven metadata (pom.properties, with the neighbouring pom.xml used for shading information)
    /// 3. JAR manifest files (MANIFEST.MF)
    /// 4. JAR file path together with the package name
    /// Returns empty Optional if no component can be identified.
    private Optional<Set<Component>> getComponentsImpl(URI uri, String packageName) {
        Optional<Set<Component>> jrtComponent = jrtToComponentMapper.apply(uri);
        if (jrtComponent.isPresent()) {
            return jrtComponent;
        }
        // A present Optional holding an empty set means the walk succeeded but found no usable
        // metadata; that case reaches the final else below, not this early return.
        Optional<Set<Component>> optionalPomAndManifestComponents = findComponentsFromUri(uri);
        if (optionalPomAndManifestComponents.isEmpty()) {
            // Empty here means the URI gave no path or the archive could not be opened or walked,
            // so only the file name is left.
            return findComponentFromJarPath(packageName, uri).map(Set::of);
        }
        // Sorted by the component comparator, so components it deems equal collapse into one
        // entry.
        Set<Component> pomComponents = new TreeSet<>(new Component.ComponentComparator());
        Set<Component> manifestComponents = new TreeSet<>(new Component.ComponentComparator());
        // Components are split by source; the walk only creates these two kinds.
        for (Component component : optionalPomAndManifestComponents.get()) {
            Component.Source source = component.source;
            if (source.equals(Component.Source.POM_PROPERTIES)) {
                pomComponents.add(component);
            } else if (source.equals(Component.Source.JAR_MANIFEST)) {
                manifestComponents.add(component);
            }
        }

        Set<Component> componentSet = new HashSet<>();
        // Maven metadata takes priority: a JAR with both pom.properties and MANIFEST.MF reports
        // only the pom.properties components.
        if (!pomComponents.isEmpty()) {
            componentSet = pomComponents;
        } else if (!manifestComponents.isEmpty()) {
            componentSet = manifestComponents;
        } else {
            // Reached when the walk found no usable metadata, e.g. a directory or JAR with no
            // matching META-INF files.
            Optional<Component> componentFromJarPath = findComponentFromJarPath(packageName, uri);
            if (componentFromJarPath.isPresent()) {
                componentSet.add(componentFromJarPath.get());
            }
        }
        return componentSet.isEmpty() ? Optional.empty() : Optional.of(componentSet);
    }

    /// Extracts component information from a URI by traversing its filesystem structure.
    /// Searches for Maven metadata (pom.properties) and JAR manifests (MANIFEST.MF) and reads their contents.
    /// Returns an empty Optional if the URI cannot be normalized to a file path
    /// or if the file cannot be opened.
    private static Optional<Set<Component>> findComponentsFromUri(URI uri) {
        // Only file: and jar: URIs can produce a path; any other scheme stops here.
        Optional<Path> optionalNormalizedPath = normalizeToFilePath(uri);
        if (optionalNormalizedPath.isEmpty()) {
            return Optional.empty();
        }
        Path searchPath = optionalNormalizedPath.get();
        try {
            // Directories are walked in place; anything else is treated as an archive and opened
            // as a file system.
            if (Files.isDirectory(searchPath)) {
                return findComponentsFromUri(uri, searchPath);
            } else {
                // With a null class loader only installed providers are tried; a file no provider
                // handles raises ProviderNotFoundException. The file system is closed once the
                // walk returns.
                try (FileSystem fileSystem = FileSystems.newFileSystem(searchPath, (ClassLoader) null)) {
                    Path metaInfPath = fileSystem.getPath("/META-INF");
                    // Limiting the walk to /META-INF avoids visiting every class file; archives
                    // without that directory are walked from the root.
                    Path startPath = Files.exists(metaInfPath) ? metaInfPath : fileSystem.getPath("/");
                    return findComponentsFromUri(uri, startPath);
                }
            }
        } catch (IOException | ProviderNotFoundException | ServiceConfigurationError e) {
            return Optional.empty();
        }
    }

    /// Traverses a filesystem starting at the given path to find and parse
    /// Maven metadata and manifest files.
    private static Optional<Set<Component>> findComponentsFromUri(URI componentUri, Path searchPath) throws IOException {
        // Shared by every visit; the comparator drops duplicates found in several metadata files.
        Set<Component> components = new TreeSet<>(new Component.ComponentComparator());
        SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                String groupId;
                String artifactId;
                String foundManifestFile = null;
                // Path.endsWith compares whole name elements, so only a file named exactly
                // MANIFEST.MF or pom.properties matches.
                for (String manifestFile : manifestFiles) {
                    if (file.endsWith(manifestFile)) {
                        foundManifestFile = manifestFile;
                        break;
                    }
                }
                if (foundManifestFile == null) {
                    return FileVisitResult.CONTINUE;
                }
                groupId = null;
                artifactId = null;
                // Each metadata file gets its own stream, closed when its case ends, even on an
                // early break.
                try (InputStream inputStream = Files.newInputStream(file)) {
                    switch (foundManifestFile) {
                        case pomPropertiesLabel -> {
                            Properties properties = new Properties();
                            properties.load(inputStream);

                            groupId = properties.getProperty("groupId");
                            artifactId = properties.getProperty("artifactId");
                            var versionNumber = properties.getProperty("version");
                            // All three keys are required; a partial pom.properties adds nothing
                            // and the walk continues.
                            if (groupId == null || artifactId == null || versionNumber == null) {
                                break;
                            }

                            Component component = new Component(groupId, artifactId, versionNumber, Component.Source.POM_PROPERTIES, componentUri);
                            // Try to find the likely pom.xml next to this pom.properties file.
                            Path parent = file.getParent();
                            if (parent != null) {
                                Path likelyPomFilePath = parent.resolve(pomFileName);
                                try {
                                    var shadingService = ShadingReverterFactory.createShadingReverter(likelyPomFilePath);
                                    // With a null reverter the component is added without one.
                                    if (shadingService != null) {
                                        component.setShadingService(shadingService);
                                    }
                                } catch (Exception ignored) {
                                    // The component is kept without shading information.
                                }
                            }
                            // The component is added whether or not a reverter was attached.
                            components.add(component);
                        }
                        case manifestLabel -> {
                            Manifest manifest = new Manifest(inputStream);
                            // Only the main section is read; per-entry sections are ignored.
                            Attributes attributes = manifest.getMainAttributes();
                            // Holds at most one version, because the version loop below stops at
                            // the first present label.
                            Set<String> versions = new HashSet<>();

                            // The first present label in the list wins.
                            for (Attributes.Name groupLabel : manifestGroupIDLabels) {
                                if (attributes.containsKey(groupLabel)) {
                                    groupId = attributes.getValue(groupLabel);
                                    break;
                                }
                            }
                            for (Attributes.Name artifactLabel : manifestArtifactIDLabels) {
                                if (attributes.containsKey(artifactLabel)) {
                                    artifactId = attributes.getValue(artifactLabel);
                                    break;
                                }
                            }

                            // If ID's are missing try to get from package name.
                            if (groupId == null || artifactId == null) {
                                String moduleName = null;
                                // As for the group and artifact labels, the first present label
                                // wins here.
                                for (Attributes.Name moduleLabel : manifestPackageLabels) {
                                    moduleName = attributes.getValue(moduleLabel);
                                    if (moduleName != null) {
                                        break;
                                    }
                                }
                                if (moduleName == null) {
                                    // This break leaves the switch, not a loop: a manifest missing
                                    // either ID and without a module name yields no component.
                                    break;
                                }
                                // The pair gives the end of the group prefix and the start of the
                                // artifact suffix in the module name, as the substrings below
                                // show; an empty result skips this manifest.
                                var optionalIndexes = Coordinate.findComponentIndexes(moduleName, '.');
                                if (optionalIndexes.isEmpty()) {
                                    return FileVisitResult.CONTINUE;
                                }
                                Pair<Integer, Integer> componentIndexes = optionalIndexes.get();

                                // Only a missing ID is filled in; one already taken from a vendor
                                // or title label is kept.
                                if (groupId == null) {
                                    groupId = moduleName.substring(0, componentIndexes.getLeft());
                                }
                                if (artifactId == null) {
                                    artifactId = moduleName.substring(componentIndexes.getRight());
                                }
                            }
                            for (Attributes.Name versionLabel : manifestVersionLabels) {
                                String versionNumber = attributes.getValue(versionLabel);
                                if (versionNumber != null) {
                                    versions.add(versionNumber);
                                    break;
                                }
                            }
                            // Group, artifact and version are all required; a manifest lacking any
                            // of them adds nothing.
                            if (groupId != null && artifactId != null && !versions.isEmpty()) {
                                for (String v : versions) {
                                    Component component = new Component(groupId, artifactId, v, Component.Source.JAR_MANIFEST, componentUri);
                                    components.add(component);
                                }
                            }
                        }
                    }
                } catch (IOException ex) {
                    return FileVisitResult.CONTINUE;
                }
                return FileVisitResult.CONTINUE;
            }
        };
        // The result is present even when nothing was found; the caller reads an empty set as no
        // metadata.
        Files.walkFileTree(searchPath, visitor);
        return Optional.of(components);
    }

    /**
     * Builds one component whose coordinates come from the package name and whose version comes
     * from the JAR file name; directories and names without a version give an empty result.
     */
    private static Optional<Component> findComponentFromJarPath(String packageName, URI uri) {
        if (packageName == null || uri == null) {
            return Optional.empty();
        }
        Optional<Path> optionalNormalizedPath = normalizeToFilePath(uri);
        if (optionalNormalizedPath.isEmpty()) {
            return Optional.empty();
        }
        Path jarPath = optionalNormalizedPath.get();
        if (Files.isDirectory(jarPath)) {
            return Optional.empty();
        }

        // The file name contributes only the version; coordinates come from the package name
        // alone.
        Optional<Coordinate> optionalCoordinate = Coordinate.fromPackageName(packageName);
        if (optionalCoordinate.isEmpty()) {
            return Optional.empty();
        }
        Path filePath = jarPath.getFileName();
        if (filePath == null) {
            return Optional.empty();
        }
        String fileName = filePath.toString();
        // Walk hyphens backwards from the extension until the text after one of them is a version number
        int versionEnd = fileName.lastIndexOf('.');
        int versionStart = versionEnd;
        // No dot, or a dot only at index 0, leaves no room for a name and version before the
        // extension.
        if (versionEnd <= 0) {
            return Optional.empty();
        }
        // Example: in foo-1.0-SNAPSHOT.jar the last dot is at 16. Token SNAPSHOT (after the hyphen
        // at 7) fails, so the search moves left to the hyphen at 3. Token 1.0 passes, and the
        // version runs from there to the dot: 1.0-SNAPSHOT. Each round moves strictly left, so the
        // loop ends.
        while (true) {
            int nextVersionStart = fileName.lastIndexOf('-', versionStart - 1);
            if (nextVersionStart < 0) {
                // No hyphen left means no version token exists in the name.
                return Optional.empty();
            }
            String token = fileName.substring(nextVersionStart + 1, versionStart);
            if (versionToken(token)) {
                String versionNumber = fileName.substring(nextVersionStart + 1, versionEnd);
                Component jarComponent = new Component(optionalCoordinate.get(), versionNumber, Component.Source.JAR_PATH_AND_PACKAGE_NAME, uri);
                return Optional.of(jarComponent);
            }
            versionStart = nextVersionStart;
        }
    }

    /// Determines if a string token represents a version number.
    /// A token is considered a version if it contains only digits and dots.
    private static boolean versionToken(String token) {
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (!Character.isDigit(c) && c != '.') {
                return false;
            }
        }
        return true;
    }

    /// Normalizes various URI schemes to a filesystem Path.
    /// Supports file:// and jar:/ URIs. For JAR URIs, strips anything after the exclamation mark.
    private static Optional<Path> normalizeToFilePath(URI uri) {
        if (uri == null) {
            return Optional.empty();
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return Optional.empty();
        }
        // file: URIs map straight to a path; the scheme check ignores case.
        if (scheme.equalsIgnoreCase("file")) {
            return safePathConversion(uri);
        }
        if (scheme.equalsIgnoreCase("jar")) {
            // The raw form keeps percent escapes, so the stripped text is still a valid URI
            // string; jar:file:/libs/a.jar!/META-INF/MANIFEST.MF becomes file:/libs/a.jar.
            String schemeSpecificPart = uri.getRawSchemeSpecificPart();
            int separatorIndex = schemeSpecificPart.indexOf('!');
            // Without a '!' the whole scheme-specific part is used.
            String strippedPart = separatorIndex >= 0
                            ? schemeSpecificPart.substring(0, separatorIndex)
                            : schemeSpecificPart;
            try {
                URI normalizedUri = URI.create(strippedPart);
                return safePathConversion(normalizedUri);
            } catch (IllegalArgumentException e) { // If URI creation fails
                return Optional.empty();
            }
        }
        // Other schemes, such as jrt, give no file path here.
        return Optional.empty();
    }

    /// Safely converts a URI to a Path, returning empty Optional if conversion fails.
    private static Optional<Path> safePathConversion(URI uri) {
        try {
            // Paths.get also rejects a URI that is not absolute or has a query or fragment, and
            // that ends up as empty.
            return Optional.of(Paths.get(uri));
        } catch (IllegalArgumentException | FileSystemNotFoundException e) { // Path conversion can fail
            return Optional.empty();
        }
    }

    @Override
    public void registerConsumer() {
        // Consumers register before using the shared cache and deregister once done, so the count
        // tracks active users.
        activeConsumers.incrementAndGet();
    }

    @Override
    public void deregisterConsumer() {
        int remainingConsumers = activeConsumers.decrementAndGet();
        // When the last consumer leaves, all cached results are dropped, and a later registration
        // starts with an empty cache.
        if (remainingConsumers == 0) {
            cache.clear();
        }
    }
}
