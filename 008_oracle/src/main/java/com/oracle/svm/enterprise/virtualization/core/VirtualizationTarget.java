/*
 * Base class for a virtualization target that stores settings read from a configuration file and
 * checks them. ConfigFileReader calls registerIncludedFile once per include, then
 * registerTargetSpecificOptions with the top-level map, then validateConfiguration. Subclasses
 * supply getConfigName, which VirtualizationOptions matches against the file's "target".
 * onOptionValueUpdate forces a static executable build. The getters expose the image path and
 * format, the optional file system size, and the (source, destination) files to transfer.
 */
package com.oracle.svm.enterprise.virtualization.core;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;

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

public abstract class VirtualizationTarget {

    /**
     * Stays empty until registerTargetSpecificOptions runs; validation rejects an empty format
     * because it is not in supportedFormats.
     */
    private String imageFormat = "";
    private String imagePath = "";
    /**
     * Stays null unless "max-file-system-size" is configured; fileSystemSizeSet records whether it
     * was.
     */
    private Long fileSystemSize = null;
    private boolean fileSystemSizeSet = false;
    /**
     * Each pair holds an absolute source on the left and the destination as written on the right.
     * Pairs are kept in include order and duplicates are kept.
     */
    private List<Pair<Path, Path>> transferFiles = new ArrayList<>();

    /**
     * validateConfiguration requires an exact, case-sensitive match with one of these names.
     */
    private static final String[] supportedFormats = {
                    "raw",
                    "qcow2",
    };

    public abstract String getConfigName();

    public void onOptionValueUpdate(EconomicMap<OptionKey<?>, Object> values) {
        // Virtualized images are built as static executables, not as shared libraries.
        SubstrateOptions.StaticExecutable.update(values, true);
        SubstrateOptions.SharedLibrary.update(values, false);
    }

    public void registerIncludedFile(String configPath, Path src, Path dest) {
        Path absoluteSrc;
        if (src.isAbsolute()) {
            absoluteSrc = src;
        } else {
            // A relative src resolves against the config file's directory. For example, config
            // "conf/vm.json" with working directory /work and src "data" gives "/work/conf/data".
            Path parent = Paths.get(configPath).toAbsolutePath().getParent();
            assert parent != null;
            absoluteSrc = Paths.get(parent.toString(), src.toString());
        }

        transferFiles.add(Pair.create(absoluteSrc, dest));
    }

    public void registerTargetSpecificOptions(EconomicMap<String, Object> map) {
        // Both required keys abort if absent; a present value that is not a string throws
        // JSONParserException.
        if (!map.containsKey("image-format")) {
            VirtualizationConfigurationParserUtil.throwTargetSpecificOptionMissing("image-format");
        }
        imageFormat = VirtualizationConfigurationParserUtil.asString(map.get("image-format"), "image-format");

        if (!map.containsKey("image")) {
            VirtualizationConfigurationParserUtil.throwTargetSpecificOptionMissing("image");
        }
        imagePath = VirtualizationConfigurationParserUtil.asString(map.get("image"), "image");

        // Optional setting. For example, "2G" yields 2147483648 bytes.
        if (map.containsKey("max-file-system-size")) {
            fileSystemSize = VirtualizationConfigurationParserUtil.asBytesSize(map.get("max-file-system-size"), "max-file-system-size");
            fileSystemSizeSet = true;
        }
    }

    private static String unsupportedFormatMessage() {
        return "Invalid VMM image format (\"image-format\") for target. Supported formats: " +
                        Arrays.stream(supportedFormats).map((format) -> "\"" + format + "\"").collect(Collectors.joining(", "));
    }

    private static void throwConfigError(String configPath, String rest) {
        throw UserError.abort("In virtualization configuration file %s:%n%s", configPath, rest);
    }

    public void validateConfiguration(String configPath) {
        // Checked first, so a bad format is reported before any include problems.
        if (!Arrays.asList(supportedFormats).contains(imageFormat)) {
            throwConfigError(configPath, unsupportedFormatMessage());
        }

        for (Pair<Path, Path> fileTransfer : transferFiles) {
            Path src = fileTransfer.getLeft();
            Path dest = fileTransfer.getRight();
            // Existence is checked before walking, since walking a missing path would throw.
            if (!Files.exists(src)) {
                String message = "In property \"include\":" + System.lineSeparator() +
                                "File " + src + " does not exist. Check if the file is in the correct location.";
                throwConfigError(configPath, message);
            }

            try {
                // Visits src itself and, for a directory, every descendant; the first unreadable
                // or special file aborts the build.
                Files.walk(src).forEach(path -> {
                    if (!Files.isReadable(path)) {
                        String message = "In property \"include\":" + System.lineSeparator() +
                                        "File " + path + " is not readable. Check if you have permission to read it.";
                        throwConfigError(configPath, message);
                    }

                    if (Files.isRegularFile(path) || Files.isDirectory(path)) {
                        // Regular files and directories are accepted.
                    } else {
                        String message = "In property \"include\":" + System.lineSeparator() +
                                        "File " + path + " is neither a regular file or a directory. " +
                                        "Remove the offending file or remove the selected path.";
                        throwConfigError(configPath, message);
                    }
                });
            } catch (IOException e) {
                VMError.shouldNotReachHere(e);
            }

            // The destination is checked only after its source tree has passed.
            if (!dest.isAbsolute()) {
                String message = "In property \"include\":" + System.lineSeparator() +
                                "File " + src + " has an invalid destination. Destinations must be in the form of absolute paths.";
                throwConfigError(configPath, message);
            }
        }
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isFileSystemSizeSet() {
        return fileSystemSizeSet;
    }

    public long getFileSystemSizeInBytes() {
        // Unboxes the stored size, so call this only when isFileSystemSizeSet is true; otherwise
        // the null value throws NullPointerException.
        return fileSystemSize;
    }

    public List<Pair<Path, Path>> getFilesForTransfer() {
        // Returns the internal list itself, so changes made by callers affect this target.
        return transferFiles;
    }

    public String getImageFormat() {
        return imageFormat;
    }
}
