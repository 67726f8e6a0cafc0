/*
 * Reads a JSON virtualization configuration file and hands its contents to a
 * `VirtualizationTarget`. `load` parses the file at once, so a missing file, an unreadable file, a
 * non-object top level or a missing `target` fails during construction. `apply` then registers
 * each optional `include` entry, passes the whole map to the target for its own options, and
 * finally asks the target to validate. Throughout, the config path is passed along with each call.
 */
package com.oracle.svm.enterprise.virtualization.core;

import static com.oracle.svm.enterprise.virtualization.core.VirtualizationConfigurationParserUtil.asList;
import static com.oracle.svm.enterprise.virtualization.core.VirtualizationConfigurationParserUtil.asMap;
import static com.oracle.svm.enterprise.virtualization.core.VirtualizationConfigurationParserUtil.asString;

import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import org.graalvm.util.json.JSONParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

final class VirtualizationConfig {

    private final String configPath;
    private final Map<String, Object> config;
    final String targetName;

    static VirtualizationConfig load(String configPath) {
        return new VirtualizationConfig(configPath);
    }

    private VirtualizationConfig(String configPath) {
        this.configPath = configPath;
        // The map must be read before the target name, because `readTargetName` looks `target` up
        // in it.
        this.config = readConfig(configPath);
        this.targetName = readTargetName(config);
    }

    private static Map<String, Object> readConfig(String configFile) {
        Path file = Paths.get(configFile);
        // Existence and readability are checked up front so the user gets a descriptive
        // `UserError` rather than a raw I/O failure.
        if (!Files.exists(file)) {
            throw UserError.abort("Virtualization configuration file %s not found. Check if the file is at the specified path.", file);
        }
        if (!Files.isReadable(file)) {
            throw UserError.abort("Virtualization configuration file %s cannot be read. Check if you have read permissions for the file.", file);
        }
        try (Reader fileReader = new FileReader(file.toString())) {
            Object parse = new JSONParser(fileReader).parse();
            return asMap(parse, "Incorrect virtualization config file format. The top level of the document must be an object with key-pair options.");
        } catch (IOException e) {
            // Once those checks have passed, an `IOException` while reading is treated as an
            // internal error, not a user error.
            throw VMError.shouldNotReachHere(e);
        }
    }

    private static String readTargetName(Map<String, Object> configMap) {
        if (!configMap.containsKey("target")) {
            throw UserError.abort("Missing required attribute target in the top level.");
        }
        return asString(configMap.get("target"), "target");
    }

    /**
     * Registration runs before validation so the target validates against every included file and
     * option registered from this config.
     */
    void apply(VirtualizationTarget virtualizationTarget) {
        registerOptions(virtualizationTarget);
        virtualizationTarget.validateConfiguration(configPath);
    }

    private void registerOptions(VirtualizationTarget virtualizationTarget) {
        // `include` is optional; without it, only the target-specific options are registered.
        if (config.containsKey("include")) {
            List<Object> includeObj = asList(config.get("include"), "include attribute in the top level is not in a correct format.");
            includeFiles(virtualizationTarget, includeObj);
        }
        // The target receives the full top-level map, including the `target` and `include` keys
        // already handled here.
        virtualizationTarget.registerTargetSpecificOptions(configPath, config);
    }

    private void includeFiles(VirtualizationTarget virtualizationTarget, List<Object> includeObj) {
        for (Object obj : includeObj) {
            // Every array element must itself be an object; a string or number element aborts with
            // the message given here.
            Map<String, Object> includeEntry = asMap(obj, "Element of include array is not in a correct format.");
            includeFile(virtualizationTarget, includeEntry);
        }
    }

    private void includeFile(VirtualizationTarget virtualizationTarget, Map<String, Object> includeEntry) {
        if (!includeEntry.containsKey("src")) {
            throw UserError.abort("Missing required attribute 'src' in an include element.");
        }
        if (!includeEntry.containsKey("dest")) {
            throw UserError.abort("Missing required attribute 'dest' in an include element.");
        }
        // An entry such as `{"src": "a.txt", "dest": "b/a.txt"}` becomes two `Path` values. Both
        // keys must be present and both values must be strings.
        Path src = Paths.get(asString(includeEntry.get("src"), "src"));
        Path dest = Paths.get(asString(includeEntry.get("dest"), "dest"));
        virtualizationTarget.registerIncludedFile(configPath, src, dest);
    }
}
