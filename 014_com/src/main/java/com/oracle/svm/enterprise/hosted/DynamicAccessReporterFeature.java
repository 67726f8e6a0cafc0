/*
 * Builds a per-entry report of the dynamic accesses (reflection, resource and foreign calls)
 * detected during an image build, together with the metadata files that seem to cover each
 * class-path or module entry. Setup gathers the detection support singleton, the configuration
 * files named through options, a component extractor, the module-path finder and an optional
 * provider map read from a JSON file on the class path. A report query resolves each source entry
 * to a jar or directory path and derives coordinates from a local Maven or Gradle layout or from
 * the extractor. It then collects metadata embedded in the entry, shipped by other entries under
 * those coordinates, or supplied through options. beforeHeapLayout clears the shared collections
 * and deregisters from the extractor, so later queries see no option-provided configs or
 * providers.
 */
package com.oracle.svm.enterprise.hosted;

import static com.oracle.svm.hosted.DynamicAccessMethodLookupSupport.DynamicAccessKind.Foreign;
import static com.oracle.svm.hosted.DynamicAccessMethodLookupSupport.DynamicAccessKind.Reflection;
import static com.oracle.svm.hosted.DynamicAccessMethodLookupSupport.DynamicAccessKind.Resource;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.configure.ConfigurationFiles;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.buildreport.BuildReportFeature;
import com.oracle.svm.enterprise.hosted.sbom.Component;
import com.oracle.svm.enterprise.hosted.sbom.ComponentExtractor;
import com.oracle.svm.hosted.DynamicAccessDetectionSupport;
import com.oracle.svm.hosted.DynamicAccessDetectionSupport.CallLocationsByMethod;
import com.oracle.svm.hosted.DynamicAccessDetectionSupport.MethodsByAccessKind;
import com.oracle.svm.hosted.DynamicAccessMethodLookupSupport.DynamicAccessKind;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.shared.option.SubstrateOptionsParser;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.util.json.JsonParser;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * Registered automatically but only in the configuration when ReportDynamicAccess is true; its
 * singleton is reached only at build time.
 */
@AutomaticallyRegisteredFeature
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
public final class DynamicAccessReporterFeature implements InternalFeature {
    /**
     * A Maven path below the repository root needs at least artifact, version and file segments;
     * the group is whatever precedes them.
     */
    private static final int MIN_MAVEN_COORDINATE_PATH_SEGMENTS = 3;
    /**
     * A Gradle cache path needs at least five segments; the group is read five segments from the
     * end and the artifact four from the end.
     */
    private static final int MIN_GRADLE_COORDINATE_PATH_SEGMENTS = 5;
    private static final String HOSTED_OPTION_PREFIX = "-H:";
    /**
     * Value given to TrackDynamicAccess when the report is switched on.
     */
    private static final String TRACK_ALL = "all";
    private static final String NO_DUMP = "no-dump";
    /**
     * A class-path entry with exactly this file name is parsed as the provider map in duringSetup.
     */
    private static final String DYNAMIC_ACCESS_METADATA_FILE_NAME = "dynamic-access-metadata.json";
    /**
     * Schema location quoted in the abort message when the provider JSON has the wrong shape.
     */
    private static final String DYNAMIC_ACCESS_METADATA_SCHEMA_URL = "https://github.com/oracle/graal/blob/master/docs/reference-manual/native-image/assets/dynamic-access-metadata-schema-v1.0.0.json";
    /**
     * Key of each provider JSON object holding the providing entry's path.
     */
    private static final String METADATA_PROVIDER = "metadataProvider";
    /**
     * Key of each provider JSON object holding the list of entry paths it supplies metadata for.
     */
    private static final String PROVIDES_FOR = "providesFor";

    @Override
    public void onRegistration(OnRegistrationAccess access) {
        // Publishing this instance is what lets instance() find it; a lookup made before
        // registration finds nothing.
        ImageSingletons.add(DynamicAccessReporterFeature.class, this);
    }

    public static class Options {
        /**
         * Off by default; the validator runs after parsing to reject an explicit, conflicting
         * TrackDynamicAccess.
         */
        public static final HostedOptionKey<Boolean> ReportDynamicAccess = new HostedOptionKey<Boolean>(false,
                        DynamicAccessReporterFeature::validateReportDynamicAccessOption) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                // Turning the report on also sets TrackDynamicAccess to "all" plus "no-dump", and
                // asks for the build report, whose page it is. The validator below relies on
                // exactly these two TrackDynamicAccess values being present.
                if (newValue) {
                    SubstrateOptions.TrackDynamicAccess.update(values, TRACK_ALL);
                    SubstrateOptions.TrackDynamicAccess.update(values, NO_DUMP);
                    BuildReportFeature.Options.Emit.update(values, BuildReportFeature.Options.EmitterType.BUILD_REPORT.toString());
                }
            }
        };
    }

    public static DynamicAccessReporterFeature instance() {
        return ImageSingletons.lookup(DynamicAccessReporterFeature.class);
    }

    /**
     * One report row per resolved source entry; the three counts are totals of call locations per
     * access kind and drive the sort order.
     */
    public record DynamicAccessReportEntry(boolean needsInvestigation, String name, Set<MetadataFileEntry> metadata,
                    CallLocationsByMethod reflectionCalls, CallLocationsByMethod resourceCalls, CallLocationsByMethod foreignCalls,
                    int reflectionCallCount, int resourceCallCount, int foreignCallCount) {
    }

    /**
     * TreeSets of these entries use this ordering both for sorting and for dropping duplicates, so
     * two entries with equal file name and origin collapse into one.
     */
    public record MetadataFileEntry(String fileName, String origin) implements Comparable<MetadataFileEntry> {
        @Override
        public int compareTo(MetadataFileEntry other) {
            // File name first, so the same file name from several origins stays grouped together
            // in sorted output.
            int cmp = fileName.compareTo(other.fileName);
            return (cmp != 0) ? cmp : origin.compareTo(other.origin);
        }
    }

    private static final String LOCAL_MAVEN_REPOSITORY_PATH = File.separator + ".m2" + File.separator + "repository" + File.separator;
    private static final String LOCAL_GRADLE_CACHE_PATH = File.separator + ".gradle" + File.separator + "caches" + File.separator;
    /**
     * Built with the platform separator because it is resolved against a directory on disk.
     */
    private static final String META_INF_PATH = "META-INF" + File.separator + "native-image";
    /**
     * Jar entry names always use forward slashes, so jar scanning needs this separate form.
     */
    private static final String META_INF_PATH_JAR = "META-INF/native-image/";
    private static final String REACHABILITY_METADATA_SUBPATH = File.separator + "graalvm-reachability-metadata" + File.separator;
    private static final String NATIVE_BUILD_TOOLS_SUBPATH = File.separator + "native-build-tools" + File.separator;
    /**
     * Prefix added to file names that come from reachability-metadata or native-build-tools paths,
     * to tell them apart from identically named local files.
     */
    private static final String REACHABILITY_METADATA_REPOSITORY_INDICATOR = "community/";
    private static final String NI_PROPERTIES = "native-image.properties";
    private static final String CONFIG_FILE = "reachability-metadata.json";
    private static final String JAR_FILE_EXTENSION = ".jar";
    /**
     * Legacy file names per access kind; a kind counts as covered when any one of its names occurs
     * among an entry's metadata.
     */
    private static final Map<DynamicAccessKind, Set<String>> OLD_CONFIG_FILES = Map.of(
                    Reflection, Set.of("reflect-config.json", "serialization-config.json", "proxy-config.json"),
                    Resource, Set.of("resource-config.json"),
                    Foreign, Set.of("foreign-config.json"));

    /**
     * Set in duringSetup; the report methods dereference it, so they must not run before setup.
     */
    private DynamicAccessDetectionSupport dynamicAccessDetectionSupport;
    /**
     * Sorted, duplicate-free paths of config files found through options; emptied in
     * beforeHeapLayout.
     */
    private Set<String> optionProvidedConfigs;
    /**
     * Maps a provided entry's path to the providers declared for it; empty when no provider JSON
     * is on the class path.
     */
    private EconomicMap<String, Set<MetadataFileEntry>> metadataProviders;
    private ComponentExtractor componentExtractor;
    private ModuleFinder moduleFinder;

    /**
     * ReportDynamicAccess puts exactly two values into TrackDynamicAccess, so any other count
     * means the user also set that option. For example, adding a TrackDynamicAccess value of one's
     * own yields three values and the option is rejected.
     */
    private static void validateReportDynamicAccessOption(HostedOptionKey<Boolean> isReportDynamicAccessEnabled) {
        if (!isReportDynamicAccessEnabled.getValue()) {
            return;
        }
        int trackDynamicAccessValuesSize = SubstrateOptions.TrackDynamicAccess.getValue().values().size();
        if (trackDynamicAccessValuesSize != 2) {
            UserError.invalidOptionValue(isReportDynamicAccessEnabled, true, "'%s' cannot be used when '%s' is used".formatted(
                            HOSTED_OPTION_PREFIX + SubstrateOptions.TrackDynamicAccess.getName(),
                            SubstrateOptionsParser.commandArgument(isReportDynamicAccessEnabled, "+")));
        }
    }

    /**
     * Builds one row per source entry and returns them sorted: entries needing investigation
     * first, then by descending reflection, resource and foreign call counts. For example, B(true,
     * 1 reflection call) precedes A(false, 10 reflection calls), and among two false rows the one
     * with more reflection calls comes first.
     */
    public List<DynamicAccessReportEntry> getDynamicAccessReportEntryList() {
        List<DynamicAccessReportEntry> entryList = new ArrayList<>();

        EconomicSet<String> sourceEntries = dynamicAccessDetectionSupport.getSourceEntries();

        for (String sourceEntry : sourceEntries) {
            // Anything not ending in .jar and not an existing directory is treated as a module
            // name and looked up on the module path.
            String actualSource = isJarOrDirectory(sourceEntry) ? sourceEntry : calculateSourceFromModule(sourceEntry);
            if (actualSource == null) {
                // Module names the finder cannot locate are left out of the report.
                continue;
            }
            // Receives the raw entry string, not the resolved path, so module entries are checked
            // by module name.
            boolean needsInvestigation = needsInvestigation(sourceEntry);
            String entryName = DynamicAccessDetectionSupport.getEntryName(actualSource);
            Set<MetadataFileEntry> metadata = getMetadata(sourceEntry);
            MethodsByAccessKind methodsByAccessKind = dynamicAccessDetectionSupport.getMethodsByAccessKind(sourceEntry);
            CallLocationsByMethod reflectionCalls = methodsByAccessKind.getCallLocationsByMethod(Reflection);
            CallLocationsByMethod resourceCalls = methodsByAccessKind.getCallLocationsByMethod(Resource);
            CallLocationsByMethod foreignCalls = methodsByAccessKind.getCallLocationsByMethod(Foreign);
            int reflectionCallCount = countCallsByAccessKind(sourceEntry, Reflection);
            int resourceCallCount = countCallsByAccessKind(sourceEntry, Resource);
            int foreignCallCount = countCallsByAccessKind(sourceEntry, Foreign);
            entryList.add(new DynamicAccessReportEntry(needsInvestigation, entryName, metadata, reflectionCalls, resourceCalls, foreignCalls,
                            reflectionCallCount, resourceCallCount, foreignCallCount));
        }

        // reversed() applies only to the boolean key, so true sorts before false while the count
        // keys below are reversed separately.
        entryList.sort(Comparator
                        .comparing(DynamicAccessReportEntry::needsInvestigation).reversed()
                        .thenComparing(DynamicAccessReportEntry::reflectionCallCount, Comparator.reverseOrder())
                        .thenComparing(DynamicAccessReportEntry::resourceCallCount, Comparator.reverseOrder())
                        .thenComparing(DynamicAccessReportEntry::foreignCallCount, Comparator.reverseOrder()));
        return entryList;
    }

    /**
     * Returns option-provided config files whose path contains the coordinates of no source entry,
     * sorted by path; each entry uses the path as both name and origin.
     */
    public List<MetadataFileEntry> getUnassociatedMetadataList() {
        Set<MetadataFileEntry> unassociatedMetadataList = new TreeSet<>();
        if (dynamicAccessDetectionSupport == null) {
            // Guard for calls made before setup has assigned the detection support.
            return new ArrayList<>();
        }
        EconomicSet<String> sourceEntries = dynamicAccessDetectionSupport.getSourceEntries();
        for (String configFilePath : optionProvidedConfigs) {
            boolean matched = false;
            for (String sourceEntry : sourceEntries) {
                String actualSource = isJarOrDirectory(sourceEntry) ? sourceEntry : calculateSourceFromModule(sourceEntry);
                if (actualSource == null) {
                    continue;
                }
                String entryCoordinates = getEntryCoordinates(actualSource);
                if (entryCoordinates == null) {
                    continue;
                }
                // Plain substring test: coordinates such as org.foo/bar match anywhere in the
                // path, unlike the separator-bounded test in getProvidedMetadata.
                if (configFilePath.contains(entryCoordinates)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                unassociatedMetadataList.add(new MetadataFileEntry(configFilePath, configFilePath));
            }
        }
        return new ArrayList<>(unassociatedMetadataList);
    }

    @SuppressWarnings("unchecked")
    private static EconomicMap<String, Set<MetadataFileEntry>> getMetadataProviders(Path metadataFilePath) {
        EconomicMap<String, Set<MetadataFileEntry>> providers = EconomicMap.create();
        try (FileReader reader = new FileReader(metadataFilePath.toFile())) {
            JsonParser parser = new JsonParser(reader);
            List<EconomicMap<String, Object>> parsedArray = (List<EconomicMap<String, Object>>) parser.parse();
            for (var entry : parsedArray) {
                String metadataProvider = (String) entry.get(METADATA_PROVIDER);
                List<String> providedEntries = (List<String>) entry.get(PROVIDES_FOR);
                MetadataFileEntry metadataProviderEntry = new MetadataFileEntry(DynamicAccessDetectionSupport.getEntryName(metadataProvider), metadataProvider);
                // A missing providesFor list makes this loop throw NullPointerException, which is
                // reported through the abort below.
                for (String metadataProvidedEntry : providedEntries) {
                    if (!providers.containsKey(metadataProvidedEntry)) {
                        Set<MetadataFileEntry> providerSet = new TreeSet<>();
                        providerSet.add(metadataProviderEntry);
                        providers.put(metadataProvidedEntry, providerSet);
                    } else {
                        providers.get(metadataProvidedEntry).add(metadataProviderEntry);
                    }
                }
            }
        } catch (IOException | ClassCastException | NullPointerException e) {
            // Read failures, wrong value types and missing keys all end the build with the same
            // schema message.
            throw UserError.abort("The provided dynamic access metadata JSON doesn't follow the required schema '%s': %s ", DYNAMIC_ACCESS_METADATA_SCHEMA_URL, e.getMessage());
        }
        return providers;
    }

    /**
     * Jars are recognized by suffix alone, without checking that the file exists, whereas a
     * directory must exist on disk.
     */
    private static boolean isJarOrDirectory(String sourceEntry) {
        Path path = Paths.get(sourceEntry);
        return sourceEntry.endsWith(JAR_FILE_EXTENSION) || Files.isDirectory(path);
    }

    /**
     * Turns a module name into the file-system path of the module's location, or null when the
     * module is unknown or has no location.
     */
    private String calculateSourceFromModule(String sourceEntry) {
        Optional<ModuleReference> moduleReference = moduleFinder.find(sourceEntry);
        if (moduleReference.isPresent()) {
            Optional<URI> location = moduleReference.get().location();
            if (location.isPresent()) {
                return Paths.get(location.get()).toString();
            }
        }
        return null;
    }

    /**
     * Gathers the paths that the configuration options resolve for the current, properties and
     * every legacy file name; the TreeSet sorts them and removes duplicates found under several
     * names.
     */
    private static Set<String> getOptionProvidedConfigFiles() {
        Set<String> configPaths = new TreeSet<>();
        for (Path configPath : ConfigurationFiles.findConfigurationFiles(CONFIG_FILE)) {
            configPaths.add(configPath.toString());
        }
        for (Path configPath : ConfigurationFiles.findConfigurationFiles(NI_PROPERTIES)) {
            configPaths.add(configPath.toString());
        }
        for (Set<String> fileNames : OLD_CONFIG_FILES.values()) {
            for (String fileName : fileNames) {
                for (Path configPath : ConfigurationFiles.findConfigurationFiles(fileName)) {
                    configPaths.add(configPath.toString());
                }
            }
        }
        return configPaths;
    }

    /**
     * Sums call locations over all methods of one kind; for example, two methods with 3 and 2
     * locations give 5.
     */
    private int countCallsByAccessKind(String sourceEntry, DynamicAccessKind accessKind) {
        int callCount = 0;
        MethodsByAccessKind methodsByAccessKind = dynamicAccessDetectionSupport.getMethodsByAccessKind(sourceEntry);
        CallLocationsByMethod callLocationsByMethod = methodsByAccessKind.getCallLocationsByMethod(accessKind);
        for (String methodName : callLocationsByMethod.getMethods()) {
            callCount += callLocationsByMethod.getMethodCallLocations(methodName).size();
        }
        return callCount;
    }

    /**
     * Returns group and artifact joined by the platform separator, preferring the repository path
     * layout and falling back to the component extractor.
     */
    private String getEntryCoordinates(String entryPath) {
        String coordinates = getCoordinatesFromRepository(entryPath);
        if (coordinates != null) {
            return coordinates;
        }
        Path path = Paths.get(entryPath);
        Optional<Set<Component>> optionalComponents = componentExtractor.getComponents(path.toUri(), null);
        if (optionalComponents.isPresent()) {
            Set<Component> components = optionalComponents.get();
            // Only a single extracted component gives unambiguous coordinates; zero or several
            // yield null.
            if (components.size() == 1) {
                Component component = components.iterator().next();
                return component.getGroupId() + File.separator + component.getArtifactId();
            }
        }
        return null;
    }

    /**
     * Reads coordinates from a local Maven or Gradle path. Maven example:
     * .../.m2/repository/org/foo/bar/1.0/bar-1.0.jar leaves org/foo/bar/1.0/bar-1.0.jar, five
     * segments, so the group is org/foo turned into org.foo, the artifact is bar, and the result
     * is org.foo/bar on Unix.
     */
    private static String getCoordinatesFromRepository(String entryPath) {
        if (entryPath.contains(LOCAL_MAVEN_REPOSITORY_PATH)) {
            int idx = entryPath.indexOf(LOCAL_MAVEN_REPOSITORY_PATH);
            Path relativePath = Paths.get(entryPath.substring(idx + LOCAL_MAVEN_REPOSITORY_PATH.length()));
            int segmentCount = relativePath.getNameCount();
            if (segmentCount < MIN_MAVEN_COORDINATE_PATH_SEGMENTS) {
                return null;
            }
            // Every segment before the last three belongs to the group; separators become dots to
            // match the usual dotted group form.
            String groupId = relativePath.subpath(0, segmentCount - MIN_MAVEN_COORDINATE_PATH_SEGMENTS)
                            .toString()
                            .replace(File.separator, ".");
            String artifactId = relativePath.getName(segmentCount - MIN_MAVEN_COORDINATE_PATH_SEGMENTS).toString();
            return groupId + File.separator + artifactId;
        } else if (entryPath.contains(LOCAL_GRADLE_CACHE_PATH)) {
            int idx = entryPath.indexOf(LOCAL_GRADLE_CACHE_PATH);
            Path relativePath = Paths.get(entryPath.substring(idx + LOCAL_MAVEN_REPOSITORY_PATH.length()));
            int segmentCount = relativePath.getNameCount();
            if (segmentCount < MIN_GRADLE_COORDINATE_PATH_SEGMENTS) {
                return null;
            }
            String artifactId = relativePath.getName(segmentCount - MIN_GRADLE_COORDINATE_PATH_SEGMENTS + 1).toString();
            // The Gradle group is a single segment, so no separator conversion is applied here.
            String groupId = relativePath.getName(segmentCount - MIN_GRADLE_COORDINATE_PATH_SEGMENTS).toString();
            return groupId + File.separator + artifactId;
        }
        // Paths outside both layouts carry no repository coordinates.
        return null;
    }

    /**
     * Union of metadata embedded in the entry, metadata shipped for it by other entries or
     * options, and providers from the JSON map keyed by the resolved path.
     */
    private Set<MetadataFileEntry> getMetadata(String sourceEntry) {
        String actualSource = isJarOrDirectory(sourceEntry) ? sourceEntry : calculateSourceFromModule(sourceEntry);
        if (actualSource == null) {
            return new TreeSet<>();
        }
        Set<MetadataFileEntry> metadata = new TreeSet<>(getIntegratedMetadata(actualSource));
        metadata.addAll(getProvidedMetadata(actualSource));
        if (metadataProviders.containsKey(actualSource)) {
            metadata.addAll(metadataProviders.get(actualSource));
        }
        return metadata;
    }

    /**
     * Empty coordinates make the scans cover the whole native-image folder of the entry itself.
     */
    private static Set<MetadataFileEntry> getIntegratedMetadata(String sourceEntry) {
        Set<MetadataFileEntry> metadataFiles = new TreeSet<>();
        File file = new File(sourceEntry);
        if (file.isDirectory()) {
            metadataFiles.addAll(scanMetadataDirectory(file.toPath(), ""));
        } else if (file.isFile() && sourceEntry.endsWith(JAR_FILE_EXTENSION)) {
            metadataFiles.addAll(scanMetadataJar(file, ""));
        }
        return metadataFiles;
    }

    /**
     * Looks for metadata about this entry outside it: other source entries are scanned only under
     * their native-image subfolder named by this entry's coordinates, and option-provided files
     * must contain the coordinates bounded by separators on both sides.
     */
    private Set<MetadataFileEntry> getProvidedMetadata(String sourceEntry) {
        Set<MetadataFileEntry> metadataFiles = new TreeSet<>();
        // Without coordinates nothing can tie outside files to this entry, so the set stays empty.
        String entryCoordinates = getEntryCoordinates(sourceEntry);
        if (entryCoordinates == null) {
            return metadataFiles;
        }
        for (String entry : dynamicAccessDetectionSupport.getSourceEntries()) {
            String actualSource;
            if (isJarOrDirectory(entry)) {
                actualSource = entry;
            } else {
                actualSource = calculateSourceFromModule(entry);
                if (actualSource == null) {
                    continue;
                }
            }
            // The entry's own files are covered by getIntegratedMetadata, so they are skipped
            // here.
            if (actualSource.equals(sourceEntry)) {
                continue;
            }
            File file = new File(actualSource);
            if (file.isDirectory()) {
                metadataFiles.addAll(scanMetadataDirectory(file.toPath(), entryCoordinates));
            } else if (actualSource.endsWith(JAR_FILE_EXTENSION)) {
                metadataFiles.addAll(scanMetadataJar(file, entryCoordinates));
            }
        }
        for (String configFilePath : optionProvidedConfigs) {
            // Separators on both sides keep org.foo/bar from matching a path under org.foo/barbaz.
            if (configFilePath.contains(File.separator + entryCoordinates + File.separator)) {
                String fileName = configFilePath.substring(configFilePath.lastIndexOf(File.separator) + 1);
                if (configFilePath.contains(REACHABILITY_METADATA_SUBPATH) || configFilePath.contains(NATIVE_BUILD_TOOLS_SUBPATH)) {
                    metadataFiles.add(new MetadataFileEntry(REACHABILITY_METADATA_REPOSITORY_INDICATOR + fileName, configFilePath));
                } else {
                    metadataFiles.add(new MetadataFileEntry(fileName, configFilePath));
                }
            }
        }
        return metadataFiles;
    }

    /**
     * Recursively records every regular file below META-INF/native-image/<coordinates>, each with
     * its absolute path as origin; a missing folder yields an empty set and a walk error aborts
     * the build.
     */
    private static Set<MetadataFileEntry> scanMetadataDirectory(Path dir, String entryCoordinates) {
        Set<MetadataFileEntry> metadataFiles = new TreeSet<>();
        Path targetBase = dir.resolve(Paths.get(META_INF_PATH, entryCoordinates));
        if (Files.exists(targetBase) && Files.isDirectory(targetBase)) {
            try {
                Files.walkFileTree(targetBase, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                        if (attrs.isRegularFile()) {
                            metadataFiles.add(new MetadataFileEntry(path.getFileName().toString(), path.toAbsolutePath().toString()));
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                throw UserError.abort("Failed to scan directory '%s': %s", targetBase, e.getMessage());
            }
        }
        return metadataFiles;
    }

    private static Set<MetadataFileEntry> scanMetadataJar(File jarFile, String entryCoordinates) {
        Set<MetadataFileEntry> metadataFiles = new TreeSet<>();
        // Coordinates use the platform separator, so on Windows org.foo\bar becomes
        // META-INF/native-image/org.foo/bar/. The prefix test also matches nested entries, making
        // the scan recursive like the directory one.
        final String prefix = META_INF_PATH_JAR + (entryCoordinates.isEmpty() ? "" : entryCoordinates.replace(File.separatorChar, '/') + "/");
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> jarEntries = jar.entries();
            while (jarEntries.hasMoreElements()) {
                JarEntry jarEntry = jarEntries.nextElement();
                String jarEntryPath = jarEntry.getName();
                if (jarEntry.isDirectory() || !jarEntryPath.startsWith(prefix)) {
                    continue;
                }
                String fileName = jarEntryPath.substring(jarEntryPath.lastIndexOf('/') + 1);
                // The origin is the jar's path, not the entry inside it, so duplicate file names
                // in different subfolders of one jar collapse into one entry.
                metadataFiles.add(new MetadataFileEntry(fileName, jarFile.getAbsolutePath()));
            }
        } catch (IOException e) {
            throw UserError.abort("Failed to scan jar '%s': %s", jarFile, e.getMessage());
        }
        return metadataFiles;
    }

    /**
     * An entry needs investigation only when it has detected accesses, has no JSON provider, has
     * neither a properties file nor reachability-metadata.json, and some detected kind lacks all
     * of its legacy files. For example, resource calls with only reflect-config.json give true.
     */
    private boolean needsInvestigation(String entryPath) {
        // No detected accesses means nothing could be missing.
        if (dynamicAccessDetectionSupport.getMethodsByAccessKind(entryPath) == null) {
            return false;
        }
        if (metadataProviders.containsKey(entryPath)) {
            return false;
        }
        Set<MetadataFileEntry> metadata = getMetadata(entryPath);
        if (containsRelevantConfig(metadata)) {
            return false;
        }
        for (DynamicAccessKind accessKind : dynamicAccessDetectionSupport.getMethodsByAccessKind(entryPath).getAccessKinds()) {
            Set<String> requiredConfigs = OLD_CONFIG_FILES.get(accessKind);
            // Kinds absent from the legacy table are never treated as missing.
            if (requiredConfigs != null && missingOldConfig(metadata, requiredConfigs)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Substring match on names, so prefixed names such as community/reachability-metadata.json
     * still count.
     */
    private static boolean containsRelevantConfig(Set<MetadataFileEntry> configs) {
        for (MetadataFileEntry entry : configs) {
            var text = entry.fileName();
            if (text.contains(NI_PROPERTIES) || text.contains(CONFIG_FILE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when no provided file name contains any required name, which includes an empty provided
     * set.
     */
    private static boolean missingOldConfig(Set<MetadataFileEntry> providedConfigs, Set<String> requiredConfigs) {
        for (MetadataFileEntry entry : providedConfigs) {
            String item = entry.fileName();
            for (String required : requiredConfigs) {
                if (item.contains(required)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps the set's iteration order, which for a TreeSet is the entries' natural order.
     */
    public static List<String> extractMetadataFilesAttributes(Set<MetadataFileEntry> fileEntries, Function<MetadataFileEntry, String> mapper) {
        List<String> result = new ArrayList<>(fileEntries.size());
        for (var entry : fileEntries) {
            result.add(mapper.apply(entry));
        }
        return result;
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return Options.ReportDynamicAccess.getValue();
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        this.dynamicAccessDetectionSupport = DynamicAccessDetectionSupport.singleton();
        this.optionProvidedConfigs = getOptionProvidedConfigFiles();
        this.componentExtractor = ComponentExtractor.singleton();
        componentExtractor.registerConsumer();
        // The cast relies on the hosted implementation of the setup access; the finder resolves
        // module names that are neither jars nor directories.
        moduleFinder = ((FeatureImpl.DuringSetupAccessImpl) access).getImageClassLoader().classLoaderSupport.getModulePathsFinder();
        // Reset first so that having no provider file leaves an empty map instead of null.
        this.metadataProviders = EconomicMap.create();
        for (Path classpathEntry : access.getApplicationClassPath()) {
            if (classpathEntry.getFileName().toString().equals(DYNAMIC_ACCESS_METADATA_FILE_NAME)) {
                // Each matching file replaces the map, so with several such files only the last
                // one on the class path takes effect.
                metadataProviders = getMetadataProviders(classpathEntry);
            }
        }
    }

    @Override
    public void beforeHeapLayout(BeforeHeapLayoutAccess access) {
        this.optionProvidedConfigs.clear();
        this.metadataProviders.clear();
        // Pairs with registerConsumer in duringSetup.
        this.componentExtractor.deregisterConsumer();
    }
}
