/*
 * Builds a software bill of materials from the types that points-to analysis found reachable, then
 * embeds it in the image and can also write it next to the output. afterAnalysis maps each
 * reachable class to its code source and asks collectArtifacts for the components there. Those
 * components come from jrt module names, from pom.properties or MANIFEST.MF under META-INF, or
 * from a guess based on the package and the archive file name. The result is stored as an
 * SbomDocument image singleton, then gzip-compressed into two global data symbols and optionally
 * saved as a file. Option values are checked by the IncludeSBOM key's validator.
 */
package com.oracle.svm.enterprise.sbom;

import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.VM;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.LocatableMultiOptionValue;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.c.CGlobalDataFeature;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.CodeSource;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.GZIPOutputStream;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.options.OptionKey;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

/**
 * All work happens in the afterAnalysis hook, so the SBOM covers only types the analysis marked
 * reachable.
 */
@AutomaticallyRegisteredFeature
public class d implements InternalFeature {

    /**
     * Classes whose canonical name starts with this prefix are skipped during the scan; the same
     * string is the group of the native image component.
     */
    private static final String SVM_PACKAGE_PREFIX = "com.oracle" + ".svm";
    private static final String SVM_PACKAGE_PREFIX_ALT = "com.oracle" + ".svm";
    private static final String SVM_ARTIFACT_ID = "svm";
    private static final String ORACLE_VENDOR = "oracle";
    private static final String NATIVE_IMAGE_ARTIFACT_ID = "graalvm-native-image";

    private static final String NO_VERSION_INFO_MESSAGE = "We could not find any version info for the following classes:";
    private static final String STRICT_MISSING_VERSION_MESSAGE = "The image cannot be built while strict SBOM is enabled and version info is missing for these classes.";
    private static final String STRICT_REQUIRES_FORMAT_MESSAGE = "A strict SBOM cannot be enabled without selecting an SBOM format.";

    /**
     * Option values besides the format: strict aborts the build when version info is missing, and
     * export also writes the SBOM to disk.
     */
    private static final String STRICT_OPTION = "strict";
    private static final String EXPORT_OPTION = "export";

    private static final String POM_PROPERTIES_FILE = "pom.properties";
    private static final String MANIFEST_FILE = "MANIFEST.MF";

    private static final String SBOM_SYMBOL = "sbom";
    private static final String SBOM_LENGTH_SYMBOL = "sbom_length";
    private static final String COMPRESS_ERROR_MESSAGE = "An I/O error occurred while compressing the image's SBOM. If this issue persists, please report it.";

    private static final String ALL_OPTION_VALUES =
            SbomFormat.CYCLONEDX_FORMAT + "," + STRICT_OPTION + "," + EXPORT_OPTION;

    /**
     * Prefix match on the group derived from a runtime module name, so for example
     * jdk.internal.vm.ci (group jdk.internal.vm) is attributed to the native image component
     * instead of being reported on its own.
     */
    private static final Set<String> IGNORED_PACKAGE_PREFIXES = Set.of(
            "jdk.internal",
            "jdk.zipfs",
            "jdk.localedata",
            "com.oracle.graal"
    );

    /**
     * An archive entry counts as metadata when its last path element equals one of these names, in
     * any directory under META-INF.
     */
    private static final Set<String> METADATA_FILE_NAMES = Set.of(
            MANIFEST_FILE,
            POM_PROPERTIES_FILE
    );

    /**
     * Tried in list order; the first attribute present supplies the dotted name that is split into
     * group and artifact id.
     */
    private static final List<String> NAME_ATTRIBUTES = List.of(
            "Bundle-SymbolicName", // OSGi
            "Automatic-Module-Name"
    );

    private static final List<String> VERSION_ATTRIBUTES = List.of(
            "Implementation-Version",
            "Bundle-Version" // OSGi
    );

    public static final class SbomOptions {

        /**
         * The comma delimiter lets one flag carry several values such as cyclonedx,strict;
         * validateOptions is passed to the key as its validation callback.
         */
        @APIOption(name = "enable-sbom", defaultValue = SbomFormat.CYCLONEDX_FORMAT)
        public static final HostedOptionKey<LocatableMultiOptionValue.Strings> IncludeSBOM = new HostedOptionKey<>(
                LocatableMultiOptionValue.Strings.buildWithCommaDelimiter(), d::validateOptions);
    }

    /**
     * Rejects strict without cyclonedx, then strips the three known values from a copy of the set
     * and reports whatever is left by name. For example, cyclonedx,foo leaves {foo} and aborts.
     */
    private static void validateOptions(OptionKey<?> option) {
        Set<String> formats = getConfiguredFormats();

        if (isStrict(formats)) {
            if (!isCycloneDx(formats)) {
                throw UserError.abort("%s", STRICT_REQUIRES_FORMAT_MESSAGE);
            }
        }
        // Whatever remains after removing the known values is invalid
        formats.removeAll(List.of(SbomFormat.CYCLONEDX_FORMAT, STRICT_OPTION, EXPORT_OPTION));

        if (!formats.isEmpty()) {
            throw UserError.abort("The SBOM option %s contains invalid value(s): %s. It can only contain %s.",
                    option.getName(), String.join(", ", formats), ALL_OPTION_VALUES);
        }
    }

    /**
     * Returns a new HashSet, so callers may remove entries without touching the option value;
     * duplicate values collapse into one.
     */
    private static Set<String> getConfiguredFormats() {
        LocatableMultiOptionValue.Strings options = SbomOptions.IncludeSBOM.getValue();
        return new HashSet<>(options.values());
    }

    private static boolean hasFormats(Set<String> formats) {
        return !hasNoFormats(formats);
    }

    private static boolean hasNoFormats(Set<String> formats) {
        return formats.isEmpty();
    }

    private static boolean isStrict(Set<String> formats) {
        return formats.contains(STRICT_OPTION);
    }

    private static boolean isExport(Set<String> formats) {
        return formats.contains(EXPORT_OPTION);
    }

    private static boolean isCycloneDx(Set<String> formats) {
        return formats.contains(SbomFormat.CYCLONEDX_FORMAT);
    }

    /**
     * Serializes the document's components with the document's format and gzips the bytes. The
     * compressed bytes are published under the sbom symbol and their compressed length as a word
     * under sbom_length.
     */
    private static void embedSbom(SbomDocument document) {
        Collection<SbomComponent> components = document.getComponents();
        SbomFormat format = document.getFormat();
        String serialized = format.serialize(components);

        byte[] sbom = serialized.getBytes();

        try {
            int capacity = sbom.length;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(capacity);
            // The uncompressed length is only an initial capacity; the buffer grows if compression
            // does not shrink the data.
            GZIPOutputStream gzipStream = new GZIPOutputStream(byteArrayOutputStream);

            gzipStream.write(sbom);
            // Closing finishes the gzip stream and writes its trailer, so it must come before
            // toByteArray, or the copied bytes would be incomplete.
            gzipStream.close();

            byte[] compressedSbom = byteArrayOutputStream.toByteArray();
            UnsignedWord length = WordFactory.unsigned(compressedSbom.length);

            CGlobalDataFeature.singleton().registerWithGlobalSymbol(
                    CGlobalDataFactory.createBytes(() -> compressedSbom, SBOM_SYMBOL));
            CGlobalDataFeature.singleton().registerWithGlobalSymbol(
                    CGlobalDataFactory.createWord(length, SBOM_LENGTH_SYMBOL));

        } catch (IOException e) {
            // An I/O failure on an in-memory stream is treated as an internal error, not a user
            // error.
            VMError.shouldNotReachHere(COMPRESS_ERROR_MESSAGE);
        }
    }

    /**
     * The file name is the path string with the format suffix appended directly. Closing the
     * BufferedWriter flushes its buffer, so the file is complete only after close.
     */
    private static void exportSbom(SbomDocument document, Path path) {
        Collection<SbomComponent> components = document.getComponents();
        SbomFormat format = document.getFormat();

        String serialized = format.serialize(components);
        String fileName = path + format.getFileSuffix();

        try {
            FileWriter fileWriter = new FileWriter(fileName);
            BufferedWriter writer = new BufferedWriter(fileWriter);
            writer.write(serialized);
            writer.close();
        } catch (IOException e) {
            throw VMError.shouldNotReachHere(
                    "Could not save SBOM to disk. Please check your output directory and report this issue if it persists: " + e);
        }
    }

    /**
     * A missing code source, a missing location or a location that is not a valid URI each yield
     * empty, and the caller then skips the class.
     */
    private static Optional<URI> getCodeSourceUri(Class<?> cls) {
        CodeSource codeSource = cls.getProtectionDomain().getCodeSource();
        if (codeSource == null) {
            return Optional.empty();
        }
        URL location = codeSource.getLocation();
        if (location == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(location.toURI());
        } catch (URISyntaxException e) {
            return Optional.empty();
        }
    }

    private static boolean isIgnoredPackage(String packageName) {
        for (String ignored : IGNORED_PACKAGE_PREFIXES) {
            if (packageName.startsWith(ignored)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only digits and dots, so 1.2.3 passes while 1.2.3-SNAPSHOT or beta fails; used to
     * find the version segment of an archive file name.
     */
    private static boolean isVersionNumber(String str) {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (!(Character.isDigit(c) || c == '.')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the end of the first part and the start of the second. org.example.lib gives (11,
     * 12), that is org.example and lib; with one separator, java.base gives (9, 5), which keeps
     * the whole string as the first part and base as the second. No separator, or one only at
     * index 0, gives empty.
     */
    private static Optional<Pair<Integer, Integer>> findLastSeparatorPair(String str, char separator) {
        int lastSeparatorIndex = str.lastIndexOf(separator);
        if (lastSeparatorIndex == -1 || lastSeparatorIndex == 0) {
            return Optional.empty();
        }
        int penultimateSeparatorIndex = str.lastIndexOf(separator, lastSeparatorIndex - 1);
        int start = lastSeparatorIndex + 1;
        if (penultimateSeparatorIndex == -1) {
            // With a single separator the whole string is kept as the first part.
            return Optional.of(Pair.create(str.length(), start));
        } else {
            // Otherwise the first part ends at the last separator.
            return Optional.of(Pair.create(lastSeparatorIndex, start));
        }
    }

    /**
     * Cuts str into the prefix before getLeft and the suffix from getRight; with a
     * single-separator pair the two parts overlap.
     */
    private static Pair<String, String> splitByIndices(String str, Pair<Integer, Integer> splitIndices) {
        return Pair.create(
                str.substring(0, splitIndices.getLeft()),
                str.substring(splitIndices.getRight())
        );
    }

    /**
     * Guesses a component from the class's package and its archive's file name. The version is
     * found by scanning dashes from the right until the segment up to the current boundary has
     * only digits and dots; the version then runs from that dash to the extension. For
     * lib-1.2-beta.jar, beta fails, 1.2 passes, and the version becomes 1.2-beta.
     */
    private static Optional<SbomComponent> inferArtifact(Class<?> cls, Path jar) {
        String packageName = cls.getPackageName();
        Optional<Pair<Integer, Integer>> separator = findLastSeparatorPair(packageName, '.');

        // A package without a dot, including the unnamed package, cannot be split and gives no
        // guess.
        if (separator.isEmpty()) {
            return Optional.empty();
        }

        Pair<String, String> groupAndName = splitByIndices(packageName, separator.get());

        String group = groupAndName.getLeft();
        String name = groupAndName.getRight();

        Path fileName = jar.getFileName();

        if (fileName == null) {
            return Optional.empty();
        }

        String filenameStr = fileName.toString();
        int extensionStart = filenameStr.lastIndexOf('.');

        // No dot, or a dot only at index 0, means there is no extension to measure from.
        if (extensionStart <= 0) {
            return Optional.empty();
        }

        int i = extensionStart;
        while (true) {
            int versionStart = filenameStr.lastIndexOf('-', i - 1);
            // Running out of dashes means there is no numeric segment, so nothing is inferred.
            if (versionStart < 0) {
                return Optional.empty();
            }
            if (isVersionNumber(filenameStr.substring(versionStart + 1, i))) {
                String versionNumber = filenameStr.substring(versionStart + 1, extensionStart);
                // Versions found this way are tagged with the native image artifact id as their
                // source.
                ArtifactVersion version = new ArtifactVersion(versionNumber, NATIVE_IMAGE_ARTIFACT_ID);
                SbomComponent component = new SbomComponent(group, name, version);
                return Optional.of(component);
            }
            // Moving the right boundary to this dash makes the next search look further left.
            i = versionStart;
        }
    }

    /**
     * Merges artifacts published in the same group and with the same name, but different
     * version(s)
     */
    private static Set<SbomComponent> mergeArtifacts(Set<SbomComponent> components) {
        // Only neighbouring entries are compared, so components sharing group and name merge only
        // when the input's iteration order puts them next to each other. The caller passes a
        // non-empty set ordered by ComponentComparator.
        Set<SbomComponent> merged = new TreeSet<>(new SbomComponent.ComponentComparator());

        Iterator<SbomComponent> iterator = components.iterator();
        SbomComponent current = null;

        while (iterator.hasNext()) {
            if (current == null) {
                current = iterator.next();
                continue;
            }

            SbomComponent nextComponent = iterator.next();

            // A different group or name closes the run, so the finished current component is
            // stored.
            if (!current.group.equals(nextComponent.group) ||
                    !current.name.equals(nextComponent.name)) {
                merged.add(current);
                current = nextComponent;
                continue;
            }

            // Same group and name: the two version sets are united, ordered and deduplicated by
            // ArtifactVersion::compare, into a new component that continues the run.
            SortedSet<ArtifactVersion> combinedArtifacts = new TreeSet<>(ArtifactVersion::compare);

            combinedArtifacts.addAll(current.artifacts);
            combinedArtifacts.addAll(nextComponent.artifacts);
            current = new SbomComponent(current.group, current.name, combinedArtifacts);
        }

        // Stores the last run, which the loop itself never adds.
        merged.add(current);

        return merged;
    }

    /**
     * Returns the components found at one code source, or empty when none can be determined; any
     * IOException while opening or walking the archive also yields empty.
     */
    private static Optional<Set<SbomComponent>> collectArtifacts(Class<?> cls, URI uri, SbomComponent nativeImage) {
        try {
            if ("jrt".equals(uri.getScheme())) {
                // Runtime image modules take their group and name from the module path.
                TreeSet<SbomComponent> artifacts = new TreeSet<>(new SbomComponent.ComponentComparator());

                String path = uri.getPath();
                path = path.substring(1); // Paths start with a forward slash.

                // A module name such as java.base becomes group java.base and name base; a name
                // without a dot gives empty.
                Optional<Pair<Integer, Integer>> separator = findLastSeparatorPair(path, '.');

                if (separator.isEmpty()) {
                    return Optional.empty();
                }

                Pair<String, String> groupAndName = splitByIndices(path, separator.get());

                String group = groupAndName.getLeft();
                String name = groupAndName.getRight();

                if (isIgnoredPackage(group)) {
                    // Ignored modules are reported as the native image itself.
                    artifacts.add(nativeImage);
                    return Optional.of(artifacts);
                }
                // Other modules reuse the native image component's version set.
                SbomComponent component = new SbomComponent(group, name, nativeImage.getArtifacts());
                artifacts.add(component);
                return Optional.of(artifacts);
            }

            Path path = Paths.get(uri);
            // Directories are not inspected.
            if (Files.isDirectory(path)) {
                return Optional.empty();
            }

            ClassLoader loader = null;
            // Fallback guessed from the package name and the archive's file name.
            Optional<SbomComponent> inferred = inferArtifact(cls, path);

            // Opens the archive as its own file system, so its entries can be walked as paths.
            FileSystem fileSystem = FileSystems.newFileSystem(path, loader);

            // Filled by the visitor with one component for each metadata file that yields a group,
            // a name and versions.
            Set<SbomComponent> discovered = new TreeSet<>(new SbomComponent.ComponentComparator());

            // Reads pom.properties and MANIFEST.MF files found under META-INF.
            SimpleFileVisitor<Path> fileVisitor = new SimpleFileVisitor<>() {
                // Non-metadata entries are skipped. Each metadata file's values are completed from
                // the inferred guess before being recorded, and every outcome, including a read
                // failure, continues the walk.
                private FileVisitResult readMetadata(Path path, BasicFileAttributes fileAttributes) {
                    String metadataFile = null;
                    for (String acceptedFileName : METADATA_FILE_NAMES) {
                        if (path.endsWith(acceptedFileName)) {
                            metadataFile = acceptedFileName;
                            break;
                        }
                    }

                    if (metadataFile == null) {
                        return FileVisitResult.CONTINUE;
                    }

                    try {
                        InputStream inputStream = Files.newInputStream(path);

                        if (inputStream == null) {
                            return FileVisitResult.CONTINUE;
                        }

                        String group = null;
                        String artifactId = null;
                        SortedSet<ArtifactVersion> versions = new TreeSet<>(ArtifactVersion::compare);

                        switch (metadataFile) {
                            case POM_PROPERTIES_FILE -> {
                                Properties properties = new Properties();
                                properties.load(inputStream);

                                // Reads the groupId, artifactId and version keys; the version is
                                // tagged with pom.properties as its source.
                                group = properties.getProperty("groupId");
                                artifactId = properties.getProperty("artifactId");
                                String versionNumber = properties.getProperty("version");
                                versions.add(new ArtifactVersion(versionNumber, POM_PROPERTIES_FILE));
                            }
                            case MANIFEST_FILE -> {
                                Manifest manifest = new Manifest(inputStream);
                                Attributes attributes = manifest.getMainAttributes();

                                String name = null;
                                for (String groupAttribute : NAME_ATTRIBUTES) {
                                    name = attributes.getValue(groupAttribute);
                                    if (name != null) {
                                        break;
                                    }
                                }

                                // A manifest without a name attribute is ignored completely; even
                                // the inferred guess is not used for it.
                                if (name == null) {
                                    return FileVisitResult.CONTINUE;
                                }

                                // For example, the name org.example.lib splits into group
                                // org.example and artifact lib; a name with no dot is ignored.
                                Optional<Pair<Integer, Integer>> separator = findLastSeparatorPair(name, '.');
                                if (separator.isEmpty()) {
                                    return FileVisitResult.CONTINUE;
                                }
                                Pair<Integer, Integer> groupId = separator.get();

                                group = name.substring(0, groupId.getLeft());
                                artifactId = name.substring(groupId.getRight());

                                for (String versionAttribute : VERSION_ATTRIBUTES) {
                                    String versionNumber = attributes.getValue(versionAttribute);
                                    if (versionNumber != null) {
                                        versions.add(new ArtifactVersion(versionNumber, MANIFEST_FILE));
                                        break;
                                    }
                                }

                                if (versions.size() == 0) {
                                }
                            }
                        }

                        // Gaps are filled field by field from the inferred component, so a
                        // manifest with a name but no version gets the version from the file name.
                        // If nothing was inferred, the incomplete entry is dropped.
                        if (group == null || artifactId == null || versions.size() == 0) {
                            if (inferred.isEmpty()) {
                                return FileVisitResult.CONTINUE;
                            }
                            SbomComponent inferredComponent = inferred.get();

                            if (group == null) {
                                group = inferredComponent.group;
                            }

                            if (artifactId == null) {
                                artifactId = inferredComponent.name;
                            }

                            if (versions.size() == 0) {
                                versions = inferredComponent.artifacts;
                            }
                        }

                        // Entries from several metadata files in one archive accumulate here and
                        // are combined later by mergeArtifacts.
                        SbomComponent component = new SbomComponent(group, artifactId, versions);
                        discovered.add(component);
                    } catch (IOException e) {
                        return FileVisitResult.CONTINUE;
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                    return readMetadata(file, attributes);
                }
            };

            Files.walkFileTree(fileSystem.getPath("/META-INF"), fileVisitor);

            // When no metadata was found, the inferred guess stands alone as a one-element set;
            // without a guess the source counts as unidentified.
            if (discovered.size() == 0) {
                if (inferred.isPresent()) {
                    TreeSet<SbomComponent> components = new TreeSet<>(new SbomComponent.ComponentComparator());
                    SbomComponent inferredComponent = inferred.get();
                    components.add(inferredComponent);
                    return Optional.of(components);
                }
                return Optional.empty();
            }

            return Optional.of(mergeArtifacts(discovered));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * True only for a non-null name starting with SVM_PACKAGE_PREFIX; the caller skips such
     * classes.
     */
    private static boolean isOracleClass(String qualifiedName) {
        if (qualifiedName == null) {
            return false;
        }
        if (qualifiedName.startsWith(SVM_PACKAGE_PREFIX)) {
            return true;
        }
        return false;

    }

    /**
     * A strict failure aborts before the document is registered, so it leaves no SbomDocument
     * singleton.
     */
    @Override
    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
        Set<String> formats = getConfiguredFormats();

        FeatureImpl.AfterAnalysisAccessImpl accessImpl = (FeatureImpl.AfterAnalysisAccessImpl) access;
        AnalysisUniverse universe = accessImpl.getUniverse();
        List<AnalysisType> types = universe.getTypes();

        // The URI set keeps an archive that many classes share from being opened again once it has
        // been resolved or reported.
        Set<Class<?>> processedClasses = new HashSet<>();
        Set<URI> processedUris = new HashSet<>();

        // The native image component takes its version from the VM singleton's version string and
        // is added first, so the component set is never empty.
        VM vm = ImageSingletons.lookup(VM.class);
        String vmVersion = vm.version;
        ArtifactVersion version = new ArtifactVersion(vmVersion, NATIVE_IMAGE_ARTIFACT_ID);

        // @formatter:off
        SbomComponent nativeImageArtifact = new SbomComponent(
                SVM_PACKAGE_PREFIX,
                SVM_ARTIFACT_ID,
                version,
                ORACLE_VENDOR,
                NATIVE_IMAGE_ARTIFACT_ID,
                null
        );
        // @formatter:on

        // The native image itself is always part of the SBOM.
        Set<SbomComponent> artifacts = new TreeSet<>(new SbomComponent.ComponentComparator());
        artifacts.add(nativeImageArtifact);

        // Filled only when a format is configured and the class has a canonical name.
        Set<Class<?>> withoutVersionInfoClasses = new HashSet<>();

        for (AnalysisType aType : types) {
            if (!aType.isReachable()) {
                continue;
            }

            Class<?> cls = aType.getJavaClass();

            if (cls == null) {
                continue;
            }

            if (processedClasses.contains(cls)) {
                continue;
            }
            processedClasses.add(cls);

            String qualifiedName = null;

            // Any Throwable from getCanonicalName leaves the name null; such a class, like an
            // anonymous class, is still scanned but never reported as lacking version info.
            try {
                qualifiedName = cls.getCanonicalName();
            } catch (Throwable e) {
                // Ignore.
            }

            if (isOracleClass(qualifiedName)) {
                continue;
            }

            Optional<URI> maybeURI = getCodeSourceUri(cls);

            if (maybeURI.isEmpty()) {
                continue;
            }

            URI uri = maybeURI.get();

            if (processedUris.contains(uri)) {
                continue;
            }

            Optional<Set<SbomComponent>> maybeCollectedArtifacts = collectArtifacts(cls, uri, nativeImageArtifact);

            if (maybeCollectedArtifacts.isEmpty()) {
                // Marking the URI here stops further classes from the same source from being
                // reported. When the class is not recorded, the URI stays unmarked and the next
                // class from it causes another attempt.
                if (hasFormats(formats) && qualifiedName != null) {
                    withoutVersionInfoClasses.add(cls);
                    processedUris.add(uri);
                }
                continue;
            }

            artifacts.addAll(maybeCollectedArtifacts.get());
            processedUris.add(uri);
        }

        // Prints each unresolved class name on its own line after the fixed message; strict mode
        // then aborts the build.
        if (withoutVersionInfoClasses.size() > 0) {
            StringBuilder message = new StringBuilder();

            for (Class<?> cls : withoutVersionInfoClasses) {
                String canonicalName = cls.getCanonicalName();
                if (canonicalName == null) {
                    continue;
                }
                message.append(System.lineSeparator());
                message.append(canonicalName);
            }

            String messageStr = NO_VERSION_INFO_MESSAGE + message;
            System.out.println(messageStr);

            if (isStrict(formats)) {
                throw UserError.abort(STRICT_MISSING_VERSION_MESSAGE);
            }
        }

        // With no configured value a no-op format still backs the document, so the SbomDocument
        // singleton is registered even when no SBOM is requested.
        SbomFormat format;
        if (hasNoFormats(formats)) {
            format = new NoOpSbomFormat();
        } else {
            format = new SbomGenerator();
        }

        SbomDocument document = new SbomDocument(artifacts, format);
        ImageSingletons.add(SbomDocument.class, document);

        if (hasNoFormats(formats)) {
            return;
        }

        embedSbom(document);

        if (isExport(formats)) {
            // The file goes into the configured output directory under the image name, or under
            // the image name relative to the working directory when no directory is set;
            // exportSbom appends the suffix.
            String outputDir = SubstrateOptions.Path.getValue();
            String fileName = SubstrateOptions.Name.getValue();
            Path output;
            if (outputDir == null) {
                output = Paths.get(fileName);
            } else {
                output = Paths.get(outputDir).resolve(fileName);
            }
            exportSbom(document, output);
        }
    }

    /**
     * Both methods return empty strings; afterAnalysis returns before embedding or export when
     * this format is in use.
     */
    private static class NoOpSbomFormat implements SbomFormat {
        @Override
        public String serialize(Collection<SbomComponent> artifacts) {
            return "";
        }

        @Override
        public String getFileSuffix() {
            return "";
        }
    }
}
