/*
 * Base class for a virtualization target that stores what the configuration gives it: the VMM
 * image format and path, an optional maximum file system size, and source/destination pairs of
 * files to include. Parsing code fills it through registerTargetSpecificOptions and
 * registerIncludedFile, then validateConfiguration checks the stored values, and the getters
 * expose them afterwards. Subclasses supply the config name used to select them. By default a
 * selected target forces a static executable and turns off shared-library output.
 */
package com.oracle.svm.enterprise.virtualization.core;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.util.StringUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jdk.graal.compiler.options.OptionKey;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Pair;

public abstract class VirtualizationTarget {
    private String imageFormat;
    private String imagePath;
    /**
     * Stays null until a max-file-system-size is registered; fileSystemSizeSet records whether it
     * was.
     */
    private Long fileSystemSize;
    private boolean fileSystemSizeSet;
    /**
     * Pairs of absolute source path and destination path, in registration order; duplicates are
     * kept.
     */
    private List<Pair<Path, Path>> filesForTransfer;

    private static final String[] supportedFormats = {"raw", "qcow2"};

    public VirtualizationTarget() {
        this.imageFormat = "";
        this.imagePath = "";
        this.fileSystemSize = null;
        this.fileSystemSizeSet = false;
        this.filesForTransfer = new ArrayList<>();
    }

    public abstract String getConfigName();

    /**
     * Runs after the configuration has been applied to this target; an override drops both updates
     * unless it calls this version.
     */
    public void onOptionValueUpdate(EconomicMap<OptionKey<?>, Object> values) {
        SubstrateOptions.StaticExecutable.update(values, true);
        SubstrateOptions.SharedLibrary.update(values, false);
    }

    public void registerIncludedFile(String configurationPath, Path source, Path destination) {
        Path resolved;
        // A relative source is resolved against the directory of the configuration file, not the
        // working directory: source "data/a.txt" with configuration "conf/vm.json" becomes
        // <current dir>/conf/data/a.txt. Destinations are stored as given and checked later.
        if (source.isAbsolute()) {
            resolved = source;
        } else {
            Path path = Paths.get(configurationPath).toAbsolutePath().getParent();
            assert path != null;
            resolved = Paths.get(path.toString(), source.toString());
        }
        this.filesForTransfer.add(Pair.create(resolved, destination));
    }

    /**
     * image-format and image are required strings: a missing key aborts, and a non-string value
     * throws JsonParserException. The format is only checked in validateConfiguration.
     * max-file-system-size is optional and parsed by asBytesSize, so "2G" stores 2147483648.
     */
    public void registerTargetSpecificOptions(EconomicMap<String, Object> targetSpecific) {
        if (!targetSpecific.containsKey("image-format")) {
            VirtualizationConfigurationParserUtil.throwTargetSpecificOptionMissing("image-format");
        }
        this.imageFormat = VirtualizationConfigurationParserUtil.asString(targetSpecific.get("image-format"), "image-format");

        if (!targetSpecific.containsKey("image")) {
            VirtualizationConfigurationParserUtil.throwTargetSpecificOptionMissing("image");
        }
        this.imagePath = VirtualizationConfigurationParserUtil.asString(targetSpecific.get("image"), "image");

        if (targetSpecific.containsKey("max-file-system-size")) {
            this.fileSystemSize = VirtualizationConfigurationParserUtil.asBytesSize(targetSpecific.get("max-file-system-size"), "max-file-system-size");
            this.fileSystemSizeSet = true;
        }
    }

    private static void throwConfigError(String configurationPath, String errorMessage) {
        throw UserError.abort("In virtualization configuration file %s:%n%s", configurationPath, errorMessage);
    }

    public void validateConfiguration(String configurationPath) {
        // Matching is exact and case-sensitive, so "RAW" is rejected.
        if (!Arrays.asList(supportedFormats).contains(imageFormat)) {
            throwConfigError(configurationPath, "Invalid VMM image format ('image-format') for target. " +
                            "Supported formats are " + StringUtil.joinSingleQuoted(supportedFormats) + ".");
        }

        // Each check throws, so validation stops at the first problem found.
        for (Pair<Path, Path> p : filesForTransfer) {
            Path source = p.getLeft();
            Path target = p.getRight();

            if (!Files.exists(source)) {
                throwConfigError(configurationPath,
                                "In property 'include':" + System.lineSeparator() +
                                                "File " + source + " does not exist. " +
                                                "Check if the file is in the correct location.");
            }

            try {
                // Files.walk visits the source itself and, for a directory, everything below it,
                // so one unreadable or special file deep in an included directory fails the whole
                // entry.
                Files.walk(source).forEach(path -> {
                    if (!Files.isReadable(path)) {
                        throwConfigError(configurationPath,
                                        "In property 'include':" + System.lineSeparator() +
                                                        "File " + path + " is not readable. " +
                                                        "Check if you have permission to read it.");
                    }
                    if (!Files.isRegularFile(path) && !Files.isDirectory(path)) {
                        throwConfigError(configurationPath,
                                        "In property 'include':" + System.lineSeparator() +
                                                        "File " + path + " is neither a regular file or a directory. " +
                                                        "Remove the offending file or remove the selected path.");
                    }
                });
            } catch (IOException e) {
                // An I/O error while walking is reported as an internal error, not as a
                // configuration error.
                throw VMError.shouldNotReachHere(e);
            }

            if (!target.isAbsolute()) {
                throwConfigError(configurationPath,
                                "In property 'include':" + System.lineSeparator() +
                                                "File " + source + " has an invalid destination. " +
                                                "Destinations must be in the form of absolute paths.");
            }
        }
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public boolean isFileSystemSizeSet() {
        return this.fileSystemSizeSet;
    }

    /**
     * Unboxes the stored Long, so call it only when isFileSystemSizeSet returns true.
     */
    public long getFileSystemSizeInBytes() {
        return this.fileSystemSize;
    }

    /**
     * Returns the internal list itself, so changes made through it affect this target.
     */
    public List<Pair<Path, Path>> getFilesForTransfer() {
        return this.filesForTransfer;
    }

    public String getImageFormat() {
        return this.imageFormat;
    }
}
