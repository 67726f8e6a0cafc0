/*
 * Reads a JSON virtualization configuration in two phases that share the parsed top-level map.
 * preParse checks that the file exists and is readable, parses it, and reads the required string
 * "target" into targetName, so that value is known before any target work starts. finishParsing
 * must come later with a VirtualizationTarget: it hands each "include" entry and then the whole
 * top-level map to that target, and only then asks it to validate.
 */
package com.oracle.svm.enterprise.virtualization.core;

import static com.oracle.svm.enterprise.virtualization.core.VirtualizationConfigurationParserUtil.asList;
import static com.oracle.svm.enterprise.virtualization.core.VirtualizationConfigurationParserUtil.asMap;
import static com.oracle.svm.enterprise.virtualization.core.VirtualizationConfigurationParserUtil.asString;

import com.oracle.svm.core.util.UserError;
import com.oracle.svm.shared.util.VMError;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import jdk.graal.compiler.util.json.JsonParser;

import org.graalvm.collections.EconomicMap;

@SuppressWarnings("unchecked")
final class VirtualizationConfigurationParser {

    /**
     * The option string as given, passed back to the target with every included file and on
     * validation.
     */
    private final String configPath;
    /**
     * Filled once in the constructor and read again by finishParsing, so both phases see the same
     * parsed object.
     */
    private final EconomicMap<String, Object> configMap;
    final String targetName;

    /**
     * All parsing happens in the constructor, so a missing file, a top level that is not an object
     * or a missing target aborts right here.
     */
    static VirtualizationConfigurationParser preParse(String pathOption) {
        return new VirtualizationConfigurationParser(pathOption);
    }

    private VirtualizationConfigurationParser(String pathOption) {
        this.configPath = pathOption;
        // Must be assigned before readTargetName runs, which reads from it.
        this.configMap = parseAsMap(pathOption);
        this.targetName = readTargetName(configMap);
    }

    private static EconomicMap<String, Object> parseAsMap(String pathOption) {
        Path configFilePath = Paths.get(pathOption);
        // Existence and readability are checked first so the user gets a specific abort; an
        // IOException from the reader after that is treated as an internal error.
        if (!Files.exists(configFilePath)) {
            throw UserError.abort("Virtualization configuration file %s not found. Check if the file is at the specified path.", configFilePath);
        }

        if (!Files.isReadable(configFilePath)) {
            throw UserError.abort("Virtualization configuration file %s cannot be read. Check if you have read permissions for the file.", configFilePath);
        }

        try (Reader reader = new FileReader(configFilePath.toString())) {
            JsonParser parser = new JsonParser(reader);
            Object config = parser.parse();
            // A top level that is not a JSON object, for example an array, fails asMap with a
            // JsonParserException.
            return asMap(config, "Incorrect virtualization config file format. The top level of the document must be an object with key-pair options.");
        } catch (IOException e) {
            throw VMError.shouldNotReachHere(e);
        }
    }

    private static String readTargetName(EconomicMap<String, Object> configMap) {
        if (!configMap.containsKey("target")) {
            throw UserError.abort("Missing required attribute target in the top level.");
        }

        // A non-string value, such as a number, makes asString throw a JsonParserException naming
        // "target".
        return VirtualizationConfigurationParserUtil.asString(configMap.get("target"), "target");
    }

    /**
     * Registration comes before validation so validateConfiguration sees the included files and
     * the target options.
     */
    void finishParsing(VirtualizationTarget configuration) {
        registerConfigTopLevel(configuration);
        configuration.validateConfiguration(configPath);
    }

    private void registerConfigTopLevel(VirtualizationTarget registry) {
        // "include" is optional, but when present it must be a JSON array.
        if (configMap.containsKey("include")) {
            registerIncludeFileList(registry, asList(configMap.get("include"), "include attribute in the top level is not in a correct format."));
        }

        // The whole map is passed, including the "target" and "include" keys themselves.
        registry.registerTargetSpecificOptions(configMap);
    }

    private void registerIncludeFileList(VirtualizationTarget registry, List<Object> files) {
        for (Object file : files) {
            // Each element must be an object; a bad element aborts after the earlier ones are
            // already registered.
            registerIncludeFile(registry, asMap(file, "Element of include array is not in a correct format."));
        }
    }

    private void registerIncludeFile(VirtualizationTarget registry, EconomicMap<String, Object> config) {
        if (!config.containsKey("src")) {
            throw UserError.abort("Missing required attribute 'src' in an include element.");
        }

        if (!config.containsKey("dest")) {
            throw UserError.abort("Missing required attribute 'dest' in an include element.");
        }

        // Both values must be strings and become Paths as written, with no resolution against
        // configPath here.
        Path sourcePath = Paths.get(asString(config.get("src"), "src"));
        Path destinationPath = Paths.get(asString(config.get("dest"), "dest"));

        registry.registerIncludedFile(configPath, sourcePath, destinationPath);
    }

}
