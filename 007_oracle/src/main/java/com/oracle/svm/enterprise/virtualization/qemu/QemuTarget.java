/*
 * Holds the qemu-specific virtualization settings: image format, kernel path (from the "image"
 * key), an optional maximum file system size, and (source, destination) pairs of files to include.
 * registerTargetSpecificOptions and registerIncludedFile store them, and validateConfiguration
 * checks what they stored. QemuFeature reads them through the package-private getters while
 * building the disk image and launcher. onOptionValueUpdate forces a static, non-shared
 * executable.
 */
package com.oracle.svm.enterprise.virtualization.qemu;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationConfigurationParserUtil;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationTarget;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Pair;
import jdk.graal.compiler.options.OptionKey;

public class QemuTarget extends VirtualizationTarget {

    private String imageFormat = "";
    private String kernelPath = "";
    /**
     * Null until a size is configured; getMaxFileSystemSize unboxes it, so callers check
     * isMaxFileSystemSizeSet first.
     */
    private Long maxFileSystemSize = null;
    private boolean maxFileSystemSizeSet = false;
    private List<Pair<Path, Path>> includedFiles = new ArrayList<>();

    /**
     * The chosen value becomes virt-make-fs's --format argument and the launcher's FILE_FORMAT.
     */
    private static final String[] SUPPORTED_FORMATS = new String[]{"raw", "qcow2"};

    @Override
    public String getConfigName() {
        return "qemu";
    }

    @Override
    public void onOptionValueUpdate(EconomicMap<OptionKey<?>, Object> values) {
        // Forces the values that QemuFeature.duringSetup later requires.
        SubstrateOptions.StaticExecutable.update(values, true);
        SubstrateOptions.SharedLibrary.update(values, false);
    }

    /**
     * Produces text ending in: Supported formats: "raw", "qcow2".
     */
    private static String buildInvalidFormatMessage() {
        return "Invalid VMM image format (\"image-format\") for target qemu. Supported formats: " +
                Arrays.stream(SUPPORTED_FORMATS)
                        .map(o -> '"' + o + '"')
                        .collect(Collectors.joining(", "));
    }

    @Override
    public void registerIncludedFile(String configPath, Path source, Path destination) {
        Path sourcePath;

        if (source.isAbsolute()) {
            sourcePath = source;
        } else {
            // Make source path relative to virtualization config file
            Path configFileAbsoluteDir = Paths.get(configPath).toAbsolutePath().getParent();
            assert configFileAbsoluteDir != null;
            sourcePath = Paths.get(configFileAbsoluteDir.toString(), source.toString());
        }

        includedFiles.add(Pair.create(sourcePath, destination));
    }

    @Override
    public void registerTargetSpecificOptions(EconomicMap<String, Object> config) {
        // Both image-format and image are required; a missing one is reported through the parser
        // utility, and a present one must be a string.
        if (!config.containsKey("image-format")) {
            VirtualizationConfigurationParserUtil.throwTargetSpecificOptionMissing("image-format");
        }
        imageFormat = VirtualizationConfigurationParserUtil.asString(config.get("image-format"), "image-format");

        if (!config.containsKey("image")) {
            VirtualizationConfigurationParserUtil.throwTargetSpecificOptionMissing("image");
        }
        kernelPath = VirtualizationConfigurationParserUtil.asString(config.get("image"), "image");

        // Optional; the value is parsed as a byte count and the flag records that it was given.
        if (config.containsKey("max-file-system-size")) {
            maxFileSystemSize = VirtualizationConfigurationParserUtil.asBytesSize(config.get("max-file-system-size"),
                            "max-file-system-size");
            maxFileSystemSizeSet = true;
        }
    }

    /**
     * Always throws, prefixing the message with the config file path.
     */
    private static void failValidation(String configPath, String message) {
        throw UserError.abort("In virtualization configuration file %s:%n%s", configPath, message);
    }

    @Override
    public void validateConfiguration(String configPath) {
        // Checks run in order, and the first failure aborts with a user error.
        List<String> formats = Arrays.asList(SUPPORTED_FORMATS);
        if (!formats.contains(imageFormat)) {
            failValidation(configPath, buildInvalidFormatMessage());
        }

        for (Pair<Path, Path> includedFile : includedFiles) {
            Path source = includedFile.getLeft();
            Path destination = includedFile.getRight();

            // Existence is checked before walking, so a missing source gives a user error instead
            // of a walk failure.
            if (!Files.exists(source)) {
                failValidation(configPath, "In property \"include\":" +
                                System.lineSeparator() +
                                "File " +
                                source +
                                " does not exist. Check if the file is in the correct location."
                );
            }

            try {
                // The walk includes the source itself; every entry must be readable and either a
                // regular file or a directory, both tests following symbolic links.
                Files.walk(source).forEach(item -> {
                    if (!Files.isReadable(item)) {
                        failValidation(configPath, "In property \"include\":" +
                                        System.lineSeparator() +
                                        "File " +
                                        item +
                                        " is not readable. Check if you have permission to read it."
                        );
                    }

                    if (!(Files.isRegularFile(item) || Files.isDirectory(item))) {
                        failValidation(configPath, "In property \"include\":" +
                                        System.lineSeparator() +
                                        "File " +
                                        item +
                                        " is neither a regular file or a directory. Remove the offending file or remove the selected path."
                        );
                    }

                });
            } catch (IOException e) {
                VMError.shouldNotReachHere(e);
            }

            // Destinations must be absolute because QemuFeature places each one under the root of
            // the temp tree.
            if (!destination.isAbsolute()) {
                failValidation(configPath, "In property \"include\":" +
                                System.lineSeparator() +
                                "File " +
                                source +
                                " has an invalid destination. Destinations must be in the form of absolute paths."
                );
            }
        }
    }

    String getKernelPath() {
        return kernelPath;
    }

    boolean isMaxFileSystemSizeSet() {
        return maxFileSystemSizeSet;
    }

    long getMaxFileSystemSize() {
        return maxFileSystemSize;
    }

    List<Pair<Path, Path>> getIncludedFiles() {
        return includedFiles;
    }

    public String getImageFormat() {
        return imageFormat;
    }
}
