package com.oracle.svm.enterprise.hosted.sbom;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.ProviderNotFoundException;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Manifest;

import org.graalvm.collections.Pair;

/**
 * Caches the components resolved per classpath entry URI; the cache is shared by all users and is
 * emptied when the reference count drops back to zero.
 */
final class CachingComponentLookup implements ComponentLookup {

    static final String POM_PROPERTIES_FILE = "pom.properties";
    static final String MANIFEST_FILE = "MANIFEST.MF";
    private static final String POM_XML_FILE = "pom.xml";
    private static final Set<String> METADATA_FILES = Set.of(MANIFEST_FILE, POM_PROPERTIES_FILE);

    private static final List<String> VENDOR_KEYS = List.of("Implementation-Vendor", "Implementation-Vendor-Id", "Specification-Vendor");
    private static final List<String> TITLE_KEYS = List.of("Implementation-Title", "Specification-Title");
    private static final List<String> MODULE_NAME_KEYS = List.of("Bundle-SymbolicName", "Automatic-Module-Name");
    private static final List<String> VERSION_KEYS = List.of("Implementation-Version", "Specification-Version", "Bundle-Version");

    /**
     * Stores empty results too, so an entry that yields nothing is not scanned again. Safe for
     * concurrent use by several threads.
     */
    private final Map<URI, Optional<Set<Component>>> cache = new ConcurrentHashMap<>();
    private final AtomicInteger refCount = new AtomicInteger(0);

    @Override
    public Optional<Set<Component>> resolve(URI uri, String fileName) {
        // The file name passed on the first call for a URI decides the cached result; later calls
        // with another name get the same value.
        return cache.computeIfAbsent(uri, key -> resolveUncached(key, fileName));
    }

    /**
     * Precedence: components already known to SbomContext, then pom.properties, then manifest
     * data, and the file name only as a last resort.
     */
    private static Optional<Set<Component>> resolveUncached(URI classpathEntry, String pathName) {
        var immediate = SbomContext.getInstance().componentsForUri(classpathEntry);
        if (immediate.isPresent()) {
            return immediate;
        }

        var scanned = scanUri(classpathEntry);
        if (scanned.isEmpty()) {
            // Reached when the entry could not be scanned at all, for example a non-file URI or an
            // unreadable archive.
            return componentFromFileName(pathName, classpathEntry).map(Set::of);
        }

        /*
         * Several types of component data may be present in the MANIFEST.MF, pom.properties, pom.xml and stored source
         * file path. If real data is present, we use it. If it is not, we use data we construct from store source file
         * path.
         */
        Set<Component> result = new HashSet<>();
        // TreeSet ordered by ComponentComparator, so components that compare equal are stored only
        // once.
        Set<Component> scannedProperties = new TreeSet<>(new Component.ComponentComparator());
        Set<Component> scannedMetadata = new TreeSet<>(new Component.ComponentComparator());
        for (Component item : scanned.get()) {
            var origin = item.source;
            if (origin.equals(Component.Source.POM_PROPERTIES)) {
                scannedProperties.add(item);
            } else if (origin.equals(Component.Source.JAR_MANIFEST)) {
                scannedMetadata.add(item);
            }
        }
        // pom.properties data wins over manifest data. Both kinds are never mixed into one result.
        if (!scannedProperties.isEmpty()) {
            result = scannedProperties;
        } else if (!scannedMetadata.isEmpty()) {
            result = scannedMetadata;
        } else {
            var fromFile = componentFromFileName(pathName, classpathEntry);
            if (fromFile.isPresent()) {
                result.add(fromFile.get());
            }
        }
        // An empty set is turned into Optional.empty(), so callers never receive an empty present
        // set.
        return result.isEmpty() ? Optional.empty() : Optional.of(result);
    }

    /**
     * Scans a classpath entry for metadata files. Returns empty if the entry could not be scanned (e.g., when the JAR
     * contains no metadata). Will return an empty set if scanning succeeded but no components were detected. Ignores
     * errors reading from the filesystem.
     */
    private static Optional<Set<Component>> scanUri(URI classpathEntry) {
        // Only file: URIs can be opened through Paths.get; anything else counts as not scannable.
        if (!classpathEntry.getScheme().equals("file")) {
            return Optional.empty();
        }
        try {
            Path path = Paths.get(classpathEntry);
            if (Files.isDirectory(path)) {
                return collectComponents(classpathEntry, path);
            }
            // A non-directory entry is opened as an archive file system. Only its /META-INF tree
            // is walked, which is where the manifest and pom.properties live.
            try (var fileSystem = FileSystems.newFileSystem(path, (ClassLoader) null)) {
                Path metaInf = fileSystem.getPath("/META-INF");
                return collectComponents(classpathEntry, metaInf);
            }
        } catch (IOException | ProviderNotFoundException | ServiceConfigurationError _) {
            return Optional.empty();
        }
    }

    /**
     * Recursively walks the file tree rooted at the given path and extracts component metadata from recognized files.
     *
     * @param classpathEntry the URI to associate with extracted components
     * @param searchRoot the path to recursively search for components
     * @return a set of components found in the file tree
     * @throws IOException if an I/O error occurs while walking the tree
     */
    private static Optional<Set<Component>> collectComponents(URI classpathEntry, Path searchRoot) throws IOException {
        var components = new TreeSet<Component>(new Component.ComponentComparator());
        // A file that fails to read is skipped; walking continues with the other files.
        Files.walkFileTree(searchRoot, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                String fileName = null;
                for (String metadata : METADATA_FILES) {
                    // Path.endsWith compares whole name elements, so "OTHER-MANIFEST.MF" does not
                    // match.
                    if (file.endsWith(metadata)) {
                        fileName = metadata;
                        break;
                    }
                }

                if (fileName == null) {
                    return FileVisitResult.CONTINUE;
                }

                String vendorName = null;
                String componentName = null;

                try (InputStream stream = Files.newInputStream(file)) {
                    switch (fileName) {
                        case POM_PROPERTIES_FILE -> {
                            var properties = new Properties();
                            properties.load(stream);
                            String groupId = properties.getProperty("groupId");
                            String artifactId = properties.getProperty("artifactId");
                            String version = properties.getProperty("version");
                            // All three coordinates are required; incomplete pom.properties files
                            // produce no component.
                            if (groupId != null && artifactId != null && version != null) {
                                Component component = new Component(groupId, artifactId, version, Component.Source.POM_PROPERTIES, classpathEntry);
                                var parent = file.getParent();
                                if (parent != null) {
                                    // The pom.xml is looked up next to pom.properties and only
                                    // adds optional data; a missing or unparsable one leaves the
                                    // component as it is.
                                    Path pomFile = parent.resolve(POM_XML_FILE);
                                    try {
                                        ShadingReverter pom = ShadingReverterFactory.createShadingReverter(pomFile);
                                        if (pom != null) {
                                            component.setShadingService(pom);
                                        }
                                    } catch (Exception _) {
                                        // If pom.xml cannot be parsed, do not apply any extra POM-derived metadata.
                                    }
                                }
                                components.add(component);
                            }
                        }
                        case MANIFEST_FILE -> {
                            var attributes = new Manifest(stream).getMainAttributes();
                            Set<String> componentVersions = new HashSet<>();

                            /*
                             * Get vendor. This is preferred over the name of the module, if any. If not present,
                             * attempt to get artifact name before trying to parse module name.
                             */
                            for (String key : VENDOR_KEYS) {
                                if (attributes.getValue(key) != null) {
                                    vendorName = attributes.getValue(key);
                                    break;
                                }
                            }
                            // Same rule as for vendors: the first title key found wins.
                            for (var key : TITLE_KEYS) {
                                if (attributes.getValue(key) != null) {
                                    componentName = attributes.getValue(key);
                                    break;
                                }
                            }

                            /*
                             * Get vendor and component from module name. This is less desirable than explicitly listed
                             * vendor and component, but they are still component coordinates.
                             */
                            if (vendorName == null || componentName == null) {
                                String fqn = null;
                                // Here too the first module-name key found wins.
                                for (var key : MODULE_NAME_KEYS) {
                                    fqn = attributes.getValue(key);
                                    if (fqn != null) {
                                        break;
                                    }
                                }
                                if (fqn == null) {
                                    // Without a module name the missing vendor or title cannot be
                                    // filled in, so this manifest yields no component.
                                    return FileVisitResult.CONTINUE;
                                }
                                Optional<Pair<Integer, Integer>> opt = Coordinate.findComponentIndexes(fqn, '.');
                                if (opt.isEmpty()) {
                                    return FileVisitResult.CONTINUE;
                                }
                                Pair<Integer, Integer> indices = opt.get();
                                if (vendorName == null) {
                                    // The vendor is the text before the left index and the name is
                                    // the text from the right index on, both computed by
                                    // Coordinate.findComponentIndexes.
                                    vendorName = fqn.substring(0, indices.getLeft());
                                }
                                if (componentName == null) {
                                    componentName = fqn.substring(indices.getRight());
                                }
                            }

                            // Only the first version key found is used, so the set holds at most
                            // one version.
                            for (String key : VERSION_KEYS) {
                                String value = attributes.getValue(key);
                                if (value != null) {
                                    componentVersions.add(value);
                                    break;
                                }
                            }

                            if (vendorName != null && componentName != null && !componentVersions.isEmpty()) {
                                for (String version : componentVersions) {
                                    Component component = new Component(vendorName, componentName, version, Component.Source.JAR_MANIFEST, classpathEntry);
                                    components.add(component);
                                }
                            }
                        }
                        default -> {
                            // no-op: component metadata is only extracted from pom.properties and MANIFEST.MF
                        }
                    }
                } catch (IOException _) {
                    return FileVisitResult.CONTINUE;
                }

                return FileVisitResult.CONTINUE;
            }
        });
        return Optional.of(components);
    }

    /**
     * Creates an Component from a file name following a NAME-VERSION pattern to deduce the component version.
     */
    private static Optional<Component> componentFromFileName(String pathName, URI entry) {
        if (pathName == null || entry == null) {
            return Optional.empty();
        }
        /* Do not provide SBOM component version data for classes loaded from the filesystem */
        Path entryPath;
        try {
            entryPath = Paths.get(entry);
        } catch (IllegalArgumentException | FileSystemNotFoundException _) {
            return Optional.empty();
        }
        if (Files.isDirectory(entryPath)) {
            return Optional.empty();
        }
        Optional<Coordinate> optGroupArtifact = Coordinate.fromPackageName(pathName);
        if (optGroupArtifact.isEmpty()) {
            return Optional.empty();
        }

        Path fileName = entryPath.getFileName();
        if (fileName == null) {
            return Optional.empty();
        }
        String name = fileName.toString();
        int extensionIndex = name.lastIndexOf('.');
        // An index of 0 means a dotfile name with no base name; -1 means there is no extension.
        if (extensionIndex <= 0) {
            return Optional.empty();
        }

        /* Check the dash-delimited segments from the end; the version runs from the first numeric one to the extension. */
        int segmentEnd = extensionIndex;
        for (;;) {
            // Searching from segmentEnd - 1 skips the dash that ended the previous segment, so
            // each pass looks at the next segment to the left.
            int dash = name.lastIndexOf('-', segmentEnd - 1);
            if (dash < 0) {
                return Optional.empty();
            }
            String potentialVersion = name.substring(dash + 1, segmentEnd);
            if (isVersion(potentialVersion)) {
                String normalizedName = name.substring(dash + 1, extensionIndex);
                Component fromFile = new Component(optGroupArtifact.get(), normalizedName, Component.Source.JAR_PATH_AND_PACKAGE_NAME, entry);
                return Optional.of(fromFile);
            }
            segmentEnd = dash;
        }
    }

    /**
     * Accepts only digits and dots. An empty string also counts as a version, so "foo-.jar" gives
     * an empty version.
     */
    private static boolean isVersion(String version) {
        for (int v = 0; v < version.length(); v++) {
            char c = version.charAt(v);
            if (!(Character.isDigit(c) || c == '.')) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void acquire() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        // Clears the cache when the count returns to zero. An extra release drives the count
        // negative, and the cache is then never cleared again.
        if (refCount.decrementAndGet() == 0) {
            cache.clear();
        }
    }
}
