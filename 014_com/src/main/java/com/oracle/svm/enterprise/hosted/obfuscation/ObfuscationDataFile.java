package com.oracle.svm.enterprise.hosted.obfuscation;

import com.oracle.svm.enterprise.hosted.EconomicMaps;
import com.oracle.svm.shared.util.VMError;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import jdk.graal.compiler.util.json.JsonParser;
import jdk.graal.compiler.util.json.JsonWriter;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.MapCursor;

final class ObfuscationDataFile {
    static final String fileName = "obfuscation-data.json";
    /**
     * Field names inside each package's nested object; encodePackageMap and decodePackageMap must
     * use the same two strings.
     */
    private static final String PACKAGE_MAP_MODULE_NAME = "moduleName";
    private static final String PACKAGE_MAP_SOURCE_FILE_NAMES = "sourceFileNames";

    private final Path filePath;

    ObfuscationDataFile(Path tempDir) {
        // Fails the build here when the directory is missing, instead of later at the first write
        // or read.
        VMError.guarantee(Files.isDirectory(tempDir), "Temp directory does not exist: %s", tempDir);
        this.filePath = tempDir.resolve(fileName);
    }

    /**
     * Top-level JSON names shared by save, read and the parser's allowed-key list. Adding a field
     * needs a constant here, an entry in save and an argument in read.
     */
    private enum Keys {
        REACHABLE_CLASSES("reachableClasses"),
        ANNOTATIONS("annotations"),
        CLASS_FOR_NAME_KNOWN_CLASSES("classForNameKnownClasses"),
        CLASS_FOR_NAME_KNOWN_PACKAGES("classForNameKnownPackages"),
        MODULES_REFERRED_TO_FROM_RESOURCES("modulesReferredToFromResources"),
        PACKAGES_REFERRED_TO_FROM_RESOURCES("packagesReferredToFromResources"),
        APPLICATION_MODULES("applicationModules"),
        INTERNAL_MODULES("internalModules"),
        APPLICATION_PACKAGES("applicationPackages"),
        /**
         * The constant name differs from its JSON string; "packageNameToMetadata" is what appears
         * in the file.
         */
        PACKAGE_NAME_TO_MODULE_MAP("packageNameToMetadata");

        private final String key;

        Keys(String key) {
            this.key = key;
        }

        String getKey() {
            return key;
        }

        @Override
        public String toString() {
            return key;
        }

        /**
         * Uses toString, so the list holds JSON strings such as "reachableClasses", not constant
         * names such as REACHABLE_CLASSES.
         */
        static List<String> getKeys() {
            return Arrays.stream(values())
                    .map(Enum::toString)
                    .collect(Collectors.toList());
        }
    }

    void save(ObfuscationData data) {
        // Removing the old file first means a write that fails when opening the file leaves
        // nothing behind for a later read to pick up.
        deleteIfExists();

        // Map.of builds an immutable ten-entry map and rejects null values. Each set in data must
        // be non-null, because toList streams it.
        Map<String, Object> jsonMap = Map.of(
                Keys.REACHABLE_CLASSES.getKey(), toList(data.reachableClasses()),
                Keys.ANNOTATIONS.getKey(), toList(data.annotations()),
                Keys.CLASS_FOR_NAME_KNOWN_CLASSES.getKey(), toList(data.classForNameKnownClasses()),
                Keys.CLASS_FOR_NAME_KNOWN_PACKAGES.getKey(), toList(data.classForNameKnownPackages()),
                Keys.MODULES_REFERRED_TO_FROM_RESOURCES.getKey(), toList(data.modulesReferredToFromResources()),
                Keys.PACKAGES_REFERRED_TO_FROM_RESOURCES.getKey(), toList(data.packagesReferredToFromResources()),
                Keys.APPLICATION_MODULES.getKey(), toList(data.applicationModuleNames()),
                Keys.INTERNAL_MODULES.getKey(), toList(data.internalModuleNames()),
                Keys.APPLICATION_PACKAGES.getKey(), toList(data.applicationPackages()),
                Keys.PACKAGE_NAME_TO_MODULE_MAP.getKey(), encodePackageMap(data.packageNameToMetadata()));

        try (JsonWriter jsonWriter = new JsonWriter(filePath)) {
            jsonWriter.print(jsonMap);
        } catch (IOException e) {
            throw VMError.shouldNotReachHere("Failed to save file required for the obfuscation feature.", e);
        }
    }

    ObfuscationData read() {
        VMError.guarantee(Files.exists(filePath), "Obfuscation data file does not exist at %s", filePath);

        EconomicMap<String, Object> map = getObfuscationDataAsEconomicMap();

        // Each set is looked up under the same key save used, and the package map is decoded last.
        return new ObfuscationData(
                EconomicMaps.toSetOfStrings(map, Keys.REACHABLE_CLASSES.getKey()),
                EconomicMaps.toSetOfStrings(map, Keys.ANNOTATIONS.getKey()),
                EconomicMaps.toSetOfStrings(map, Keys.CLASS_FOR_NAME_KNOWN_CLASSES.getKey()),
                EconomicMaps.toSetOfStrings(map, Keys.CLASS_FOR_NAME_KNOWN_PACKAGES.getKey()),
                EconomicMaps.toSetOfStrings(map, Keys.MODULES_REFERRED_TO_FROM_RESOURCES.getKey()),
                EconomicMaps.toSetOfStrings(map, Keys.PACKAGES_REFERRED_TO_FROM_RESOURCES.getKey()),
                EconomicMaps.toSetOfStrings(map, Keys.APPLICATION_MODULES.getKey()),
                EconomicMaps.toSetOfStrings(map, Keys.INTERNAL_MODULES.getKey()),
                EconomicMaps.toSetOfStrings(map, Keys.APPLICATION_PACKAGES.getKey()),
                decodePackageMap(map));
    }

    /**
     * Any IOException is swallowed, so callers cannot tell whether the file was actually removed.
     */
    void deleteIfExists() {
        try {
            Files.deleteIfExists(filePath);
        } catch (IOException ignored) {
        }
    }

    private EconomicMap<String, Object> getObfuscationDataAsEconomicMap() {
        try (BufferedReader reader = Files.newBufferedReader(filePath)) {
            JsonParser parser = new JsonParser(reader);
            // Passes the Keys JSON strings as the only allowed top-level keys.
            return parser.parseAllowedKeys(Keys.getKeys());
        } catch (IOException e) {
            throw VMError.shouldNotReachHere("Failed to read file required for the obfuscation feature.", e);
        }
    }

    /**
     * Array order in the file follows the set's iteration order.
     */
    private static List<String> toList(Set<String> set) {
        return set.stream().toList();
    }

    /**
     * For example, package "a.b" with module "m" and source files {"X.java"} becomes "a.b":
     * {"moduleName": "m", "sourceFileNames": ["X.java"]}. A null module name would be rejected by
     * Map.of.
     */
    private static Map<String, Map<String, Object>> encodePackageMap(Map<String, PackageMetadata> packageMap) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        packageMap.forEach((packageName, metadata) -> {
            Map<String, Object> inner = Map.of(
                    PACKAGE_MAP_MODULE_NAME, metadata.moduleName(),
                    PACKAGE_MAP_SOURCE_FILE_NAMES, new ArrayList<>(metadata.sourceFileNames())
            );
            result.put(packageName, inner);
        });
        return result;
    }

    private static Map<String, PackageMetadata> decodePackageMap(EconomicMap<String, Object> rootMap) {
        if (rootMap == null) {
            return Map.of();
        }

        Optional<EconomicMap<String, Object>> optionalPackageMap = EconomicMaps.toMap(rootMap, Keys.PACKAGE_NAME_TO_MODULE_MAP.getKey());
        // A missing package map gives an empty result, but a malformed entry below aborts the
        // build.
        if (optionalPackageMap.isEmpty()) {
            return Map.of();
        }

        Map<String, PackageMetadata> result = new HashMap<>();

        MapCursor<String, Object> cursor = optionalPackageMap.get().getEntries();
        while (cursor.advance()) {
            var packageName = cursor.getKey();
            Optional<EconomicMap<String, Object>> optionalPackageEntry = EconomicMaps.toMap(cursor.getValue());
            if (optionalPackageEntry.isEmpty()) {
                throw VMError.shouldNotReachHere("Invalid JSON structure for package name: " + packageName);
            }
            var packageMap = optionalPackageEntry.get();
            String moduleName = EconomicMaps.toString(packageMap, PACKAGE_MAP_MODULE_NAME);
            // Sets are written as lists in encodePackageMap and read back as sets here.
            Set<String> sourceFileNames = EconomicMaps.toSetOfStrings(packageMap, PACKAGE_MAP_SOURCE_FILE_NAMES);
            result.put(packageName, new PackageMetadata(moduleName, sourceFileNames));
        }

        // Returns an unmodifiable copy, so callers cannot change the decoded metadata.
        return Map.copyOf(result);
    }
}
