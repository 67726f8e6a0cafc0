/*
 * Loads a virtualization configuration JSON file and applies it to a VirtualizationTarget. open
 * parses the file immediately and extracts the required top-level "target" string, so a caller can
 * choose a target by targetName before calling applyTo. applyTo registers each "include" entry,
 * passes the whole top-level map to the target for its own options, and then asks the target to
 * validate. Problems surface as UserError aborts or as JSONParserException from the parser
 * helpers.
 */
package com.oracle.svm.enterprise.virtualization.core;

import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.graalvm.util.json.JSONParser;

final class ConfigFileReader {

    /**
     * Kept to resolve relative include sources against the file's directory and to name the file
     * in validation errors.
     */
    private final String configPath;
    private final EconomicMap<String, Object> configMap;
    final String targetName;

    static ConfigFileReader open(String configPath) {
        return new ConfigFileReader(configPath);
    }

    private ConfigFileReader(String configPath){
        this.configPath = configPath;
        // Parsing and reading the target name both happen in the constructor, so a missing,
        // unreadable or malformed file aborts inside open.
        this.configMap = readConfigFile(configPath);
        this.targetName = readTargetName(configMap);
    }

    private static EconomicMap<String, Object> readConfigFile(String file) {
        Path filePath = Paths.get(file);

        // Existence is checked before readability so the abort names the actual problem.
        if (!Files.exists(filePath)) {
            throw UserError.abort("Virtualization configuration file %s not found. Check if the file is at the specified path.", filePath);
        }
        if (!Files.isReadable(filePath)) {
            throw UserError.abort("Virtualization configuration file %s cannot be read. Check if you have read permissions for the file.", filePath);
        }

        try (Reader reader = new FileReader(filePath.toString())) {
            Object obj = new JSONParser(reader).parse();
            // A top-level array or scalar is rejected here with the given message.
            return VirtualizationConfigurationParserUtil.asMap(obj, "Incorrect virtualization config file format. The top level of the document must be an object with key-pair options.");
        } catch (IOException ioe) {
            // Any IOException after both checks have passed is treated as an internal error rather
            // than a user error.
            throw VMError.shouldNotReachHere(ioe);
        }
    }

    private static String readTargetName(EconomicMap<String, Object> configMap) {
        if (!configMap.containsKey("target")) {
            throw UserError.abort("Missing required attribute target in the top level.");
        }
        // A "target" that is present but not a string, such as a number, throws
        // JSONParserException.
        return VirtualizationConfigurationParserUtil.asString(configMap.get("target"), "target");
    }

    void applyTo(VirtualizationTarget target) {
        applyConfig(target);

        // Validation runs only after all includes and options are registered, so it checks the
        // complete state.
        target.validateConfiguration(configPath);
    }

    private void applyConfig(VirtualizationTarget target) {
        // "include" is optional; without it, no transfer files are registered.
        if (configMap.containsKey("include")) {
            Object include = configMap.get("include");
            applyIncludes(target, VirtualizationConfigurationParserUtil.asList(include, "include attribute in the top level is not in a correct format."));
        }

        // The full map, including the "target" and "include" keys, is passed on; the target picks
        // its own keys.
        target.registerTargetSpecificOptions(configMap);
    }

    private void applyIncludes(VirtualizationTarget target, List<Object> list) {
        for (Object obj : list) {
            // Each include element must be an object with "src" and "dest" string values.
            EconomicMap<String, Object> includeMap = VirtualizationConfigurationParserUtil.asMap(obj, "Element of include array is not in a correct format.");
            applyInclude(target, includeMap);
        }
    }

    private void applyInclude(VirtualizationTarget target, EconomicMap<String, Object> includeMap) {
        if (!includeMap.containsKey("src")) {
            throw UserError.abort("Missing required attribute 'src' in an include element.");
        }
        if (!includeMap.containsKey("dest")) {
            throw UserError.abort("Missing required attribute 'dest' in an include element.");
        }
        // Paths are only parsed here; the target resolves a relative src against the config file's
        // directory, and validateConfiguration later requires dest to be absolute.
        Path src = Paths.get(VirtualizationConfigurationParserUtil.asString(includeMap.get("src"), "src"));
        Path dest = Paths.get(VirtualizationConfigurationParserUtil.asString(includeMap.get("dest"), "dest"));
        target.registerIncludedFile(configPath, src, dest);
    }
}
