/*
 * Works out which software components a code source belongs to, where the code source is a jar
 * file or a jrt module URI, and each scanner instance remembers the answer per URI. scan checks
 * its cache, and on a miss it first asks SbomCatalog about jrt URIs. It then reads pom.properties
 * and MANIFEST.MF entries under the jar's META-INF. As a last resort it guesses coordinates from
 * the target class's package and a version from the jar file name. Pom-derived components win over
 * manifest-derived ones, which win over the file-name guess, and components with equal group and
 * name in the chosen set are folded together.
 */
package com.oracle.svm.enterprise.sbom;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.graalvm.collections.Pair;

/**
 * Extracts component information from class and resource roots, caching the result per root.
 */
final class ComponentScanner {

    static final String POM_PROPERTIES_FILE = "pom.properties";

    static final String MANIFEST_FILE = "MANIFEST.MF";
    private static final String POM_XML_FILE = "pom.xml";

    private final Map<URI, Optional<Set<Component>>> scanCache = new HashMap<>();
    /**
     * Only files whose last path element is exactly one of these names are read during the
     * META-INF walk; pom.xml is not listed because it is only opened beside a pom.properties that
     * was found.
     */
    private static final Set<String> METADATA_FILE_NAMES = Set.of(MANIFEST_FILE, POM_PROPERTIES_FILE);
    /**
     * In each key list the keys are tried in order and the first present key supplies the value,
     * so Implementation-Vendor beats Specification-Vendor when both exist.
     */
    private static final List<String> VENDOR_KEYS = List.of("Implementation-Vendor", "Implementation-Vendor-Id", "Specification-Vendor");
    private static final List<String> TITLE_KEYS = List.of("Implementation-Title", "Specification-Title");
    /**
     * Consulted only when the vendor or the title is missing; the value found is split at dots
     * into a group part and an artifact part.
     */
    private static final List<String> ARTIFACT_KEYS = List.of("Bundle-SymbolicName", "Automatic-Module-Name");
    /**
     * Only the first present version key is used, so one manifest yields at most one version.
     */
    private static final List<String> VERSION_KEYS = List.of("Implementation-Version", "Specification-Version", "Bundle-Version");

    /**
     * The cache is keyed by URI alone, so the class given on the first call for a URI decides what
     * later calls for that URI get. Empty results are cached too, so a scan that found nothing is
     * not repeated. containsKey is used because every stored value is a non-null Optional.
     */
    Optional<Set<Component>> scan(URI codeSourceLocation, Class<?> target) {
        if (scanCache.containsKey(codeSourceLocation)) {
            return scanCache.get(codeSourceLocation);
        }
        var result = scanUncached(codeSourceLocation, target);
        scanCache.put(codeSourceLocation, result);
        return result;
    }

    /**
     * A jrt URI that SbomCatalog knows or can parse returns at once. The class-location guess is
     * computed up front so it can serve both when no jar metadata can be read and when the
     * metadata gave no component.
     */
    private static Optional<Set<Component>> scanUncached(URI rtUri, Class<?> target) {
        Optional<Set<Component>> knownProduct = SbomCatalog.getInstance().resolveJrtUri(rtUri);
        if (knownProduct.isPresent()) {
            return knownProduct;
        }

        // With no target class there is no package to derive coordinates from, so the fallback
        // stays empty.
        Optional<Component> byLocation = (target == null) ? Optional.empty()
                : fromClassLocation(target, rtUri);

        Optional<Pair<Set<Component>, Set<Component>>> jarFileMetadata = readJarMetadata(rtUri);
        // Directories, jars that cannot be opened and jars without META-INF land here, and the
        // class-location guess is returned as a one-element set without merging.
        if (jarFileMetadata.isEmpty()) {
            return byLocation.map(Set::of);
        }

        Set<Component> pomComponents = jarFileMetadata.get().getLeft();
        Set<Component> manifestComponents = jarFileMetadata.get().getRight();
        Set<Component> resolved = new HashSet<>();

        if (!pomComponents.isEmpty()) {
            // Components from pom.properties files take precedence over manifest components.
            resolved = pomComponents;
        } else if (!manifestComponents.isEmpty()) {
            resolved = manifestComponents;
        } else if (byLocation.isPresent()) {
            // Fall back to deriving package information from the class location
            // if no other file-based approach yielded results.
            resolved = Set.of(byLocation.get());
        }

        // All three sources came up empty, for example a manifest without usable keys together
        // with a class whose package or file name gave nothing.
        if (resolved.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(mergeSameArtifacts(resolved));
    }

    /**
     * Read metadata files included in a JAR file, returning a pair of components derived from
     * pom entries (as well as components derived from manifest attributes).
     */
    private static Optional<Pair<Set<Component>, Set<Component>>> readJarMetadata(URI rtUri) {
        // Paths.get needs a URI whose scheme has an installed file system provider; the resulting
        // path is then opened as a zip file system.
        Path jarPath = Paths.get(rtUri);
        // Directories hold no jar metadata; returning empty makes the caller use only the
        // class-location guess.
        if (Files.isDirectory(jarPath)) {
            return Optional.empty();
        }

        // A null class loader limits provider lookup to the installed providers, which include the
        // zip provider for jar files. Try-with-resources closes the file system after the walk.
        try (FileSystem jarFS = FileSystems.newFileSystem(jarPath, (ClassLoader) null)) {
            // Both sets are ordered by ComponentComparator, so mergeSameArtifacts later sees their
            // elements in that order.
            Set<Component> pomComponents = new TreeSet<>(new Component.ComponentComparator());
            Set<Component> manifestComponents = new TreeSet<>(new Component.ComponentComparator());
            SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    return visitMetadataFile(file, attrs);
                }

                private FileVisitResult visitMetadataFile(Path file, BasicFileAttributes attrs) {
                    String metadataName = null;
                    for (String known : METADATA_FILE_NAMES) {
                        // Path.endsWith compares whole name elements, so
                        // /META-INF/maven/g/a/pom.properties matches while a file named
                        // xpom.properties does not.
                        if (file.endsWith(known)) {
                            metadataName = known;
                            break;
                        }
                    }
                    if (metadataName == null) {
                        return FileVisitResult.CONTINUE;
                    }

                    final String vendor;
                    final String artifactName;
                    try {
                        InputStream inputStream = Files.newInputStream(file);
                        switch (metadataName) {
                            case POM_PROPERTIES_FILE -> {
                                Properties props = new Properties();
                                props.load(inputStream);
                                String group = props.getProperty("groupId");
                                String artifact = props.getProperty("artifactId");
                                String version = props.getProperty("version");

                                // The version records pom.properties as its source; a missing
                                // version key leaves the value null.
                                ArtifactVersion packageVersion = new ArtifactVersion(version, POM_PROPERTIES_FILE);
                                Component component = new Component(group, artifact, packageVersion, rtUri);
                                // pom.xml is looked for in the same directory as pom.properties.
                                // If PomParser returns a value it becomes the component's
                                // resolver; otherwise the component gets none.
                                Path parent = file.getParent();
                                if (parent != null) {
                                    Path pomPath = parent.resolve(POM_XML_FILE);
                                    PomParser.parse(pomPath).ifPresent(component::setResolver);
                                }
                                pomComponents.add(component);
                            }
                            case MANIFEST_FILE -> {
                                Manifest manifest = new Manifest(inputStream);
                                Attributes attributes = manifest.getMainAttributes();
                                vendor = null;
                                artifactName = null;
                                SortedSet<ArtifactVersion> appendant = new TreeSet<>(ArtifactVersion::compareTo);
                                String group = vendor;
                                String artifact = artifactName;
                                // The first present key in the list wins.
                                for (String k : VENDOR_KEYS) {
                                    if (attributes.containsKey(new Attributes.Name(k))) {
                                        group = attributes.getValue(k);
                                        break;
                                    }
                                }
                                for (String k : TITLE_KEYS) {
                                    if (attributes.containsKey(new Attributes.Name(k))) {
                                        artifact = attributes.getValue(k);
                                        break;
                                    }
                                }
                                // A missing vendor or title falls back to Bundle-SymbolicName and
                                // then Automatic-Module-Name. If neither is present, or the name
                                // cannot be split, this manifest contributes nothing.
                                if (group == null || artifact == null) {
                                    String qualifiedName = null;
                                    for (String name : ARTIFACT_KEYS) {
                                        qualifiedName = attributes.getValue(name);
                                        if (qualifiedName != null) {
                                            break;
                                        }
                                    }
                                    if (qualifiedName == null) {
                                        return FileVisitResult.CONTINUE;
                                    }
                                    Optional<Pair<Integer, Integer>> splitIdx = Coordinates.splitIndices(qualifiedName, '.');
                                    if (splitIdx.isEmpty()) {
                                        return FileVisitResult.CONTINUE;
                                    }
                                    Pair<Integer, Integer> idx = splitIdx.get();
                                    // Only the missing half is filled from the split, so a vendor
                                    // that is present is kept even if the module name suggests
                                    // another group.
                                    if (group == null) {
                                        group = qualifiedName.substring(0, idx.getLeft());
                                    }
                                    if (artifact == null) {
                                        artifact = qualifiedName.substring(idx.getRight());
                                    }
                                }
                                for (String k : VERSION_KEYS) {
                                    String version = attributes.getValue(k);
                                    if (version != null) {
                                        appendant.add(new ArtifactVersion(version, MANIFEST_FILE));
                                        break;
                                    }
                                }
                                // A component is recorded only when group, artifact and a version
                                // are all known, so a manifest without any version key adds
                                // nothing.
                                if (group != null && artifact != null) {
                                    if (!appendant.isEmpty()) {
                                        Component component = new Component(group, artifact, appendant, rtUri);
                                        manifestComponents.add(component);
                                    }
                                }
                            }
                        }
                    } catch (IOException ioException) {
                        // A file that cannot be read or parsed ends only its own visit, and the
                        // walk goes on with the next file.
                        return FileVisitResult.CONTINUE;
                    }
                    return FileVisitResult.CONTINUE;
                }
            };

            Path metaInfDir = jarFS.getPath("/META-INF");
            // If the jar has no /META-INF, SimpleFileVisitor's default visitFileFailed rethrows
            // the error, so the catch below returns empty.
            Files.walkFileTree(metaInfDir, visitor);

            // Left holds the pom-derived components and right holds the manifest-derived ones.
            return Optional.of(Pair.create(pomComponents, manifestComponents));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Builds one component from the class's package name, as parsed by Coordinates.parse, and a
     * version cut from the jar file name. Any step that fails yields empty.
     */
    private static Optional<Component> fromClassLocation(Class<?> cls, URI rtUri) {
        Path jarPath = Paths.get(rtUri);
        if (Files.isDirectory(jarPath)) {
            return Optional.empty();
        }

        Optional<Coordinates> derived = Coordinates.parse(cls.getPackageName());
        if (derived.isEmpty()) {
            return Optional.empty();
        }

        // Heuristically inspect and parse the file name for version information.
        // We assume a jar file name ending in "artifact-version.jar"
        Path fileName = jarPath.getFileName();
        if (fileName == null) {
            return Optional.empty();
        }
        String name = fileName.toString();
        int periodIdx;
        // No dot at all, or a dot only at index 0, leaves no extension to strip.
        if ((periodIdx = name.lastIndexOf('.')) <= 0) {
            return Optional.empty();
        }
        int versionIdx = periodIdx;
        // Each dash-separated segment is checked; the version spans from the first numeric segment to the extension.
        int segmentEnd = periodIdx;
        // Walks dash-separated segments from right to left until one holds only digits and dots.
        // For lib-2.0-SNAPSHOT.jar the segment SNAPSHOT fails and 2.0 passes, and the version
        // becomes 2.0-SNAPSHOT because it runs up to the extension. foo-1.2.3.jar gives 1.2.3, and
        // foo.jar, which has no dash, returns empty.
        while (true) {
            if ((versionIdx = name.lastIndexOf('-', segmentEnd - 1)) < 0) {
                return Optional.empty();
            }
            if (isVersionString(name.substring(versionIdx + 1, segmentEnd))) {
                break;
            }
            segmentEnd = versionIdx;
        }
        String version = name.substring(versionIdx + 1, periodIdx);
        ArtifactVersion packageVersion = new ArtifactVersion(version, "graalvm-native-image");
        Component component = new Component(derived.get(), packageVersion, rtUri);
        return Optional.of(component);
    }

    /**
     * True for strings made only of digits and dots; an empty segment also passes.
     */
    private static boolean isVersionString(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isDigit(c) && c != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * Folds components with equal group and name into one whose versions are the union of theirs.
     * Only neighbours in iteration order are compared, so such components must be adjacent in the
     * input, as in a sorted set. For example, g:a with 1.0 followed by g:a with 2.0 becomes g:a
     * with both versions.
     */
    private static Set<Component> mergeSameArtifacts(Set<Component> input) {
        if (input.isEmpty()) {
            return input;
        }
        Set<Component> merged = new TreeSet<>(new Component.ComponentComparator());
        Iterator<Component> iter = input.iterator();
        Component prev = null;

        while (iter.hasNext()) {
            // The first element only seeds prev; nothing is compared yet.
            if (prev == null) {
                prev = iter.next();
                continue;
            }
            Component current = iter.next();
            if (prev.group.equals(current.group) && prev.name.equals(current.name)) {
                SortedSet<ArtifactVersion> combined = new TreeSet<>(ArtifactVersion::compareTo);
                combined.addAll(prev.versions);
                combined.addAll(current.versions);
                // A new Component is built from prev's group, name and URI with the combined
                // versions, and it stays pending so a third equal neighbour can be folded in too.
                prev = new Component(
                        prev.group,
                        prev.name,
                        combined,
                        prev.getUri().orElse(null)
                );
            } else {
                merged.add(prev);
                prev = current;
            }
        }

        // The last run is still pending in prev when the loop ends; the input is non-empty, so
        // prev is non-null here.
        merged.add(prev);

        return merged;
    }

}
