/*
 * Merges several .iprof profile files into one output file. Apply reads the --option=value
 * arguments, gathering input URIs from single files and from the top level of directories, plus
 * one output path and an optional normalization value. It checks that at least one input and an
 * output were given. The inputs are then parsed and loaded into one profile by a
 * ProfilingDetachedLoader, and that profile is dumped to the output file.
 */
package com.oracle.svm.enterprise.configure.command;

import com.oracle.svm.configure.ConfigurationUsageException;
import com.oracle.svm.configure.command.ConfigurationCommand;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingDetachedLoader;
import com.oracle.svm.enterprise.profiling.profiles.ProfilingBaseProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jdk.graal.compiler.nodes.ProfileData;

public final class ConfigurationMergePGOProfilesCommand extends ConfigurationCommand {

    @Override
    public String getName() {
        return "merge-pgo-profiles";
    }

    /**
     * The arguments may come in any order and may repeat; all inputs build up, while a later
     * --output-file or --normalization-value replaces an earlier one.
     */
    public void apply(Iterator<String> argumentsIterator) throws IOException {
        URI outputFilePath = null;
        // A set, so a URI given more than once is read once, and the order of inputs is not kept.
        Set<URI> inputFilePaths = new HashSet<>();
        // Stays 0 unless --normalization-value is given, and it is passed to loadProfile
        // unchanged.
        long normalizationValue = 0L;
        while (argumentsIterator.hasNext()) {
            String argument = argumentsIterator.next();
            // Each argument must contain exactly one '='; for example "--input-file" gives one
            // part and "--input-file=a=b" gives three, and both are rejected.
            String[] optionValue = argument.split("=");
            if (optionValue.length != 2) {
                throw new ConfigurationUsageException(String.format("Format is not valid: %s. Options should be in format --<option>=<value>. ", argument));
            }
            String option = optionValue[0];
            String value = optionValue[1];
            switch (option) {
                case "--input-dir":
                    Path inputDir = requirePath(option, value);
                    File dir = new File(inputDir.toUri());
                    if (!Files.isDirectory(inputDir)) {
                        throw new ConfigurationUsageException("--input-dir expects a path to a directory, but file path is given: " + inputDir +
                                        ". Please use a directory path or use --input-file to select a path to a file.");
                    }
                    // listFiles does not descend into subdirectories, so only profiles directly
                    // inside the directory are picked up.
                    var files = dir.listFiles();
                    assert files != null;
                    for (File inputFile : files) {
                        // Only names ending in ".iprof" are taken; other files in the directory
                        // are skipped without any error.
                        if (inputFile.getName().endsWith(".iprof")) {
                            inputFilePaths.add(inputFile.toURI());
                        }
                    }
                    break;
                case "--output-file":
                    outputFilePath = getOrCreateFile(option, value).toUri();
                    break;
                case "--input-file":
                    Path inputFile = requirePath(option, value);
                    if (!Files.isRegularFile(inputFile)) {
                        throw new ConfigurationUsageException("Cannot find input file: " + inputFile);
                    }
                    inputFilePaths.add(inputFile.toUri());
                    break;
                case "--normalization-value":
                    // A value that is not a valid long makes parseLong throw
                    // NumberFormatException, which ends the command.
                    normalizationValue = Long.parseLong(value);
                    break;
                default:
                    throw new ConfigurationUsageException("Unknown option: " + option);
            }
        }
        // These checks run only after every argument has been read, so the inputs and the output
        // may be given in any order.
        if (inputFilePaths.isEmpty()) {
            throw new ConfigurationUsageException("An input file is not specified. Please specify the input file(s) using --input-file option.");
        }
        if (outputFilePath == null) {
            throw new ConfigurationUsageException("An output file is not specified. Please specify the output file using --output-file option.");
        }

        var loader = new ProfilingDetachedLoader();
        Path outputPath = Path.of(outputFilePath);
        List<Path> inputPaths = inputFilePaths.stream().map(Path::of).collect(Collectors.toList());

        // The parsed profiles from every input path go into a single loadProfile call, with the
        // source marked as UNKNOWN.
        ProfilingBaseProfile profile = loader.loadProfile(loader.parseProfiles(inputPaths), normalizationValue, ProfileData.ProfileSource.UNKNOWN);
        // FileOutputStream truncates an existing file, and try-with-resources closes the stream
        // even when dump throws.
        try (var stream = new FileOutputStream(outputPath.toFile())) {
            profile.dump(stream);
        }
    }

    /**
     * The text block uses "\n" line ends, which replaceAll turns into the platform line separator.
     */
    protected String getDescription0() {
        return """
                        combine multiple profile files into a single one.
                    --input-dir=<path>
                                          reads all profiles (*.iprof) stored in <path> directory (not subdirectories).
                    --output-file=<path>
                                          specifies a file to which the merged profiles are written.
                    --input-file=<path>
                                          reads a profile (*.iprof) from given <path>.
                """.replaceAll("\n", System.lineSeparator());
    }
}
