/*
 * Lets users request extra build artifacts through the emit option; BUILD_REPORT, an HTML report,
 * is the only emitter type so far. The feature is active only when an emit entry names
 * build-report. Each entry is checked by the validator attached to its option key, and
 * emittingPaths later turns entries into output paths. During setup one BuildReporter is
 * registered both as its own singleton and as the report feature's artifact provider. Before
 * compilation it passes SBOM data if present; after compilation it passes code breakdown data,
 * sampler data when a non-empty prefix tree exists, and dynamic-access data when that report
 * option is on.
 */
package com.oracle.svm.enterprise.hosted.buildreport;

import static jdk.graal.compiler.options.OptionStability.EXPERIMENTAL;
import static jdk.graal.compiler.options.OptionType.Expert;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.DynamicAccessReporterFeature;
import com.oracle.svm.enterprise.hosted.EnterpriseReportFeature;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.sbom.SBOMInformation;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.NativeImageGenerator;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.shared.option.APIOption;
import com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.shared.util.StringUtil;
import com.oracle.svm.shared.util.VMError;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Predicate;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.options.Option;
import jdk.graal.compiler.options.OptionKey;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public final class BuildReportFeature implements InternalFeature {

    /**
     * Holds the option keys and the handling of emit entries of the form type or type=path. The
     * validate methods are passed to the keys as validators, while isEmitting and emittingPaths
     * read the accumulated entries.
     */
    public static final class Options {
        /**
         * Entries accumulate, and commas split one value into several entries. For example,
         * 'build-report,build-report=out/' gives two entries.
         */
        @APIOption(name = "emit", valueSeparator = {' ', '='}) //
        @Option(help = "Emit additional data as a result of the build. " +
                        "Use 'build-report' to emit a detailed Build Report, for example: '--emit build-report' or '--emit build-report=/tmp/report.html'", stability = EXPERIMENTAL) //
        public static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Strings> Emit = new HostedOptionKey<>(
                        AccumulatingLocatableMultiOptionValue.Strings.buildWithCommaDelimiter(), Options::validateEmitOption);

        @Option(help = "Create a Native Image Build Report.", deprecated = true, deprecationMessage = "please use '--emit build-report' to generate Build Reports instead", stability = EXPERIMENTAL) //
        public static final HostedOptionKey<Boolean> BuildReport = new HostedOptionKey<>(false) {
            // Turning the deprecated flag on adds a build-report entry to Emit, so both spellings
            // reach the same code. Setting it to false removes nothing already added.
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    Emit.update(values, EmitterType.BUILD_REPORT.identifier);
                }
            }
        };

        /**
         * The null default stands for no explicit choice: includeMappedTargetCodeSize checks
         * hasBeenSet and otherwise follows TrackNodeSourcePosition.
         */
        @Option(help = """
                        Include mapped machine code size breakdown in the Build Report (only available when node source position tracking is enabled).""", type = Expert, stability = EXPERIMENTAL) public static final HostedOptionKey<Boolean> BuildReportMappedCodeSizeBreakdown = new HostedOptionKey<>(
                        null, Options::validateBuildReportMappedCodeSizeBreakdownOption);

        /**
         * Each constant carries three things: the identifier users type, the extension a
         * user-given file path must end with, and a format pattern for the default file name.
         */
        public enum EmitterType {
            BUILD_REPORT("build-report", ".html", "%s-build-report.html");

            private final String identifier;
            private final String extension;
            private final String defaultFilenamePattern;

            EmitterType(String identifier, String extension, String defaultFilenamePattern) {
                this.identifier = identifier;
                this.extension = extension;
                this.defaultFilenamePattern = defaultFilenamePattern;
            }

            @Override
            public String toString() {
                return identifier;
            }

            private String determineDefaultFilename() {
                // With an image named 'app', BUILD_REPORT gives 'app-build-report.html'.
                return defaultFilenamePattern.formatted(SubstrateOptions.Name.getValue());
            }

            /**
             * Returns null for an unknown identifier; validateEmitOption turns that null into a
             * user error naming the accepted values.
             */
            public static EmitterType fromIdentifier(String identifier) {
                for (EmitterType type : EmitterType.values()) {
                    if (type.identifier.equals(identifier)) {
                        return type;
                    }
                }
                return null;
            }

            public static String allQuoted() {
                return StringUtil.joinSingleQuoted(EmitterType.values());
            }
        }

        /**
         * Separates an entry's emitter type from its optional user path, so the path itself cannot
         * contain another '='.
         */
        public static final String ARTIFACT_PATH_SEPARATOR = "=";

        private static void validateEmitOption(HostedOptionKey<AccumulatingLocatableMultiOptionValue.Strings> optionKey) {
            // There is nothing to check when the user never set the option.
            if (!optionKey.hasBeenSet()) {
                return;
            }

            List<String> values = optionKey.getValue().values();
            // An option that was set but ended up with no entries is rejected, and the error lists
            // the accepted types.
            if (values.isEmpty()) {
                throw UserError.invalidOptionValue(Emit, "", "Accepted values are: %s".formatted(EmitterType.allQuoted()));
            }

            for (String value : values) {
                // split drops trailing empty strings, so 'build-report=' yields one part and is
                // handled as if no path were given, while 'a=b=c' yields three parts and is
                // rejected.
                String[] parts = value.split(ARTIFACT_PATH_SEPARATOR);
                int partsLength = parts.length;
                if (partsLength > 2) {
                    throw UserError.invalidOptionValue(Emit, value, "The value cannot contain more than one '%s'".formatted(ARTIFACT_PATH_SEPARATOR));
                }

                String type = parts[0];
                EmitterType resolvedType = EmitterType.fromIdentifier(type);
                if (resolvedType == null) {
                    throw UserError.invalidOptionValue(Emit, value, "'%s' is not one of: %s".formatted(type, EmitterType.allQuoted()));
                }

                if (partsLength == 2) {
                    String userPath = parts[1];
                    try {
                        // Directory paths skip the existence and extension checks, because
                        // determineEmitPath appends the default file name to them later.
                        if (!isDirectoryPath(userPath)) {
                            Path path = Path.of(userPath);
                            // A path that names an existing file is refused.
                            if (Files.exists(path)) {
                                throw UserError.invalidOptionValue(Emit, value, "'%s' already exists. Please provide a different path or delete the file".formatted(userPath));
                            }
                            // For example, 'build-report=/tmp/r.html' passes, while '/tmp/r.htm'
                            // fails this check.
                            if (!userPath.endsWith(resolvedType.extension)) {
                                throw UserError.invalidOptionValue(Emit, value, "'%s' does not end with '%s'".formatted(userPath, resolvedType.extension));
                            }
                        }
                    } catch (InvalidPathException e) {
                        throw UserError.invalidOptionValue(Emit, value, "'%s' is not a valid path".formatted(userPath));
                    }
                }
            }
        }

        private static boolean isDirectoryPath(String userPath) {
            // Only a trailing File.separator marks a directory, so a path ending in a different
            // separator character is treated as a file path.
            return userPath.endsWith(File.separator);
        }

        private static Path determineEmitPath(String userPath, String defaultFilename) {
            Path targetPath;
            // Parse the user-provided path
            try {
                targetPath = Path.of(userPath);
            } catch (InvalidPathException e) {
                // validateEmitOption has already rejected user paths that cannot be parsed, so a
                // failure here is treated as an internal error.
                throw VMError.shouldNotReachHere("Path validation failed", e);
            }

            // If the user provides a directory, then we resolve the default filename relative to
            // it. If the user provides a full path, then resolving it with the default filename
            // would append it to the full path.
            if (isDirectoryPath(userPath)) {
                // For example, 'reports/' becomes 'reports/app-build-report.html' for an image
                // named 'app'.
                targetPath = targetPath.resolve(defaultFilename);
            }

            // If the user provides an absolute path, then we use it as is. Otherwise, we resolve
            // it relative to the generated files directory.
            if (!targetPath.isAbsolute()) {
                Path imageOutputPath = NativeImageGenerator.generatedFiles(HostedOptionValues.singleton().get());
                // A relative result, such as the bare default name or 'r.html', is placed under
                // the directory that NativeImageGenerator.generatedFiles returns.
                targetPath = imageOutputPath.resolve(targetPath);
            }

            return targetPath;
        }

        private static boolean isEmitting(EmitterType type) {
            // True when the type part of any entry equals the identifier, whether or not that
            // entry has a path.
            return Emit.getValue().values().stream().anyMatch(isMatchingEmitter(type));
        }

        /**
         * Maps each matching entry to a path, using the default name when the entry has no path
         * part. distinct merges entries that resolve to the same file, so
         * 'build-report,build-report' yields one path.
         */
        public static List<Path> emittingPaths(EmitterType type) {
            final String defaultFilename = type.determineDefaultFilename();
            return Emit.getValue().values().stream()
                            .filter(isMatchingEmitter(type))
                            .map(v -> {
                                String[] parts = v.split(ARTIFACT_PATH_SEPARATOR);
                                String userPath = parts.length == 2 ? parts[1] : defaultFilename;
                                return determineEmitPath(userPath, defaultFilename);
                            })
                            .distinct()
                            .toList();
        }

        private static Predicate<String> isMatchingEmitter(EmitterType type) {
            // Compares only the text before the first '='.
            return v -> v.split(ARTIFACT_PATH_SEPARATOR)[0].equals(type.identifier);
        }

        private static void validateBuildReportMappedCodeSizeBreakdownOption(HostedOptionKey<Boolean> optionKey) {
            // Only an explicit true needs source position tracking; an explicit false or an unset
            // option passes.
            if (optionKey.hasBeenSet() && optionKey.getValue()) {
                if (!GraalOptions.TrackNodeSourcePosition.getValue(HostedOptionValues.singleton().get())) {
                    throw UserError.invalidOptionValue(BuildReportMappedCodeSizeBreakdown, true,
                                    "The mapped code size breakdown can only be used when node source position tracking is enabled (-H:+TrackNodeSourcePosition)");
                }
            }
        }
    }

    public static boolean isBuildReportEnabled() {
        return Options.isEmitting(Options.EmitterType.BUILD_REPORT);
    }

    public static boolean includeMappedTargetCodeSize() {
        // An explicit setting wins; otherwise the breakdown is included exactly when node source
        // position tracking is on.
        if (Options.BuildReportMappedCodeSizeBreakdown.hasBeenSet()) {
            return Options.BuildReportMappedCodeSizeBreakdown.getValue();
        }
        return GraalOptions.TrackNodeSourcePosition.getValue(HostedOptionValues.singleton().get());
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // Without a build-report entry the whole feature is skipped, including its setup and data
        // collection.
        return isBuildReportEnabled();
    }

    @Override
    public void duringSetup(DuringSetupAccess access) {
        // This one reporter collects all the data added below, and later phases reach it through
        // BuildReporter.singleton().
        BuildReporter reporter = new BuildReporter();
        ImageSingletons.add(BuildReporter.class, reporter);
        // The report feature names the report and has it written once the build has succeeded.
        ImageSingletons.add(EnterpriseReportFeature.ArtifactProvider.class, reporter);
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        // SBOM data is added only when SBOMInformation has been registered as an image singleton.
        if (ImageSingletons.contains(SBOMInformation.class)) {
            SBOMInformation sbomInformation = ImageSingletons.lookup(SBOMInformation.class);
            BuildReporter.singleton().addSBOMData(sbomInformation.getSBOM(), sbomInformation.missingTypes());
        }
    }

    @Override
    public void afterCompilation(Feature.AfterCompilationAccess access) {
        // The access is cast to the hosted implementation, which gives the universe's methods and
        // the compile task for each method.
        Collection<HostedMethod> methods = ((FeatureImpl.AfterCompilationAccessImpl) access).getUniverse().getMethods();
        Map<HostedMethod, CompileQueue.CompileTask> compilations = ((FeatureImpl.AfterCompilationAccessImpl) access).getCompilations();
        BuildReporter.singleton().addCodeBreakdownData(methods, compilations);

        if (ImageSingletons.contains(PrefixTree.class)) {
            PrefixTree tree = ImageSingletons.lookup(PrefixTree.class);
            // Sampler output is added only when a prefix tree singleton exists and holds at least
            // one tree.
            if (tree.getTotalTreeCount() > 0) {
                String userCollectedProfiles = determineUserCollectedProfiles();
                BuildReporter.singleton().addSamplerOutputData(tree, userCollectedProfiles);
            }
        }

        if (DynamicAccessReporterFeature.Options.ReportDynamicAccess.getValue()) {
            BuildReporter.singleton().addDynamicAccessData();
        }
    }

    /**
     * Joins the file names of the PGO profiles, not their full paths: '/p/a.iprof' and
     * '/q/b.iprof' give 'a.iprof, b.iprof'. Paths without a file name are skipped, and a null list
     * gives an empty string.
     */
    private static String determineUserCollectedProfiles() {
        StringJoiner profilePaths = new StringJoiner(", ");
        List<Path> profileFiles = PGOFeature.getProfilePaths();
        if (profileFiles != null) {
            for (Path profileFile : profileFiles) {
                Path profileFilename = profileFile.getFileName();
                if (profileFilename != null) {
                    profilePaths.add(profileFilename.toString());
                }
            }
        }
        return profilePaths.toString();
    }

}
