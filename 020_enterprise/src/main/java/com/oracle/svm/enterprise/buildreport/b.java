/*
 * Defines the build-report options and the feature that gathers report data while the image is
 * built. --emit values are validated when set, and the deprecated BuildReport flag turns into an
 * "build-report" Emit value. The feature is active only when some Emit value requests that format.
 * It registers a BuildReportArtifacts provider that shares its ReportData, then fills that object
 * after analysis (SBOM result) and after compilation (compiled methods and call-prefix data).
 * getEmitPaths resolves each requested output location for the provider.
 */
package com.oracle.svm.enterprise.buildreport;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.EnterpriseReportFeature;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.sbom.SbomDocument;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.NativeImageGenerator;
import com.oracle.svm.util.StringUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Predicate;

import jdk.graal.compiler.core.common.GraalOptions;
import jdk.graal.compiler.options.OptionKey;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class b implements InternalFeature {
    public static final class BuildReportOptions {
        /**
         * Separates the format from an optional output path, as in
         * "build-report=/tmp/report.html".
         */
        public static final String KEY_VALUE_SEPARATOR = "=";

        public enum ReportFormat {
            /**
             * The format is filled with the image name, so an image named "app" gets the default
             * file "app-build-report.html".
             */
            BUILD_REPORT("build-report", ".html", "%s-build-report.html"),
            ;

            private final String name;
            private final String extension;
            private final String fileNameFormat;

            /**
             * Matches the enum constant name ("BUILD_REPORT"), not the command text, and
             * Enum.valueOf throws IllegalArgumentException for an unknown name.
             */
            public static ReportFormat fromName(String command) {
                return Enum.valueOf(ReportFormat.class, command);
            }

            ReportFormat(String name, String extension, String fileNameFormat) {
                this.name = name;
                this.extension = extension;
                this.fileNameFormat = fileNameFormat;
            }

            @Override
            public String toString() {
                return name;
            }

            private String formatFileName() {
                return fileNameFormat.formatted(SubstrateOptions.Name.getValue());
            }

            /**
             * Matches the user-facing command such as "build-report" by linear search and returns
             * null when nothing matches; validateEmitOptions turns that null into a user error.
             */
            public static ReportFormat fromCommand(String command) {
                for (ReportFormat value : ReportFormat.values()) {
                    if (value.name.equals(command)) {
                        return value;
                    }
                }

                return null;
            }

            public static String describeAll() {
                return StringUtil.joinSingleQuoted(ReportFormat.values());
            }
        }

        /**
         * Rejects an empty value list, then checks each value. "build-report=a=b.html" splits into
         * three parts and is rejected. "build-report=" splits into the single part "build-report",
         * because split drops trailing empty strings, so it counts as a request without a path.
         */
        private static void validateEmitOptions(HostedOptionKey<AccumulatingLocatableMultiOptionValue.Strings> option) {
            List<String> emitValues = option.getValue().values();
            if (emitValues.isEmpty()) {
                throw UserError.invalidOptionValue(Emit, "", "Accepted values are: %s".formatted(ReportFormat.describeAll()));
            }

            for (String emitValue : emitValues) {
                String[] keyVal = emitValue.split(KEY_VALUE_SEPARATOR);
                int keyValLength = keyVal.length;
                if (keyValLength > 2) {
                    throw UserError.invalidOptionValue(Emit, emitValue, "The value cannot contain more than one '%s'".formatted(KEY_VALUE_SEPARATOR));
                }

                String commandCode = keyVal[0];
                ReportFormat reportFormat = ReportFormat.fromCommand(commandCode);
                if (reportFormat == null) {
                    throw UserError.invalidOptionValue(Emit, emitValue, "'%s' is not one of: %s".formatted(commandCode, ReportFormat.describeAll()));
                }

                if (keyValLength == 2) {
                    String outputPath = keyVal[1];
                    try {
                        // A path ending in the separator names a directory, so the existence and
                        // extension checks are skipped; the report file name is appended later in
                        // resolveOutputPath.
                        if (!isDirectoryPath(outputPath)) {
                            if (Files.exists(Path.of(outputPath))) {
                                throw UserError.invalidOptionValue(Emit, emitValue, "'%s' already exists. Please provide a different path or delete the file".formatted(outputPath));
                            }
                            if (!outputPath.endsWith(reportFormat.extension)) {
                                throw UserError.invalidOptionValue(Emit, emitValue, "'%s' does not end with '%s'".formatted(outputPath, reportFormat.extension));
                            }
                        }

                    } catch (InvalidPathException e) {
                        throw UserError.invalidOptionValue(Emit, emitValue, "'%s' is not a valid path".formatted(outputPath));
                    }
                }
            }
        }

        /**
         * Only a trailing File.separator marks a directory. "/tmp/reports" without it is treated
         * as a file path and must end with ".html".
         */
        private static boolean isDirectoryPath(String outputPath) {
            return outputPath.endsWith(File.separator);
        }

        /**
         * For "out/" and an image named "app", the result is "out/app-build-report.html" resolved
         * against the generated-files directory. Absolute paths are kept as given. Validation has
         * already parsed the path, so a parse failure here is an internal error.
         */
        private static Path resolveOutputPath(String outputPath, String reportFileName) {
            Path emitPath;
            try {
                emitPath = Path.of(outputPath);
            } catch (InvalidPathException e) {
                throw VMError.shouldNotReachHere("Path validation failed", e);
            }

            if (isDirectoryPath(outputPath)) {
                emitPath = emitPath.resolve(reportFileName);
            }

            if (!emitPath.isAbsolute()) {
                emitPath = NativeImageGenerator.generatedFiles(HostedOptionValues.singleton()).resolve(emitPath);
            }

            return emitPath;
        }

        private static boolean hasEmitRequest(ReportFormat reportFormat) {
            return Emit.getValue().values().stream().anyMatch(matchesFormat(reportFormat));
        }

        /**
         * A value without a path falls back to the default file name. distinct keeps the first
         * occurrence, so "build-report,build-report" yields a single path.
         */
        public static List<Path> getEmitPaths(ReportFormat reportFormat) {
            String reportFileName = reportFormat.formatFileName();

            // Preserve requested order and remove duplicates
            return Emit.getValue().values().stream()
                            .filter(matchesFormat(reportFormat))
                            .map(emitValue -> {
                                String[] keyVal = emitValue.split(KEY_VALUE_SEPARATOR);
                                String outputPath = keyVal.length == 2 ? keyVal[1] : reportFileName;
                                return resolveOutputPath(outputPath, reportFileName);
                            })
                            .distinct()
                            .toList();
        }

        /**
         * Compares the text before the first "=" exactly, so "build-report=x.html" matches
         * BUILD_REPORT while "build-reports" does not.
         */
        private static Predicate<String> matchesFormat(ReportFormat reportFormat) {
            return emitValue -> emitValue.split(KEY_VALUE_SEPARATOR)[0].equals(reportFormat.name);
        }

        /**
         * Public as --emit, with the value after a space or '='. Values accumulate across uses and
         * are split on commas, and each update is checked by validateEmitOptions.
         */
        @APIOption(name = "emit", valueSeparator = {' ', '='})
        public static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Strings> Emit = new HostedOptionKey<>(AccumulatingLocatableMultiOptionValue.Strings.buildWithCommaDelimiter(),
                        BuildReportOptions::validateEmitOptions);

        /**
         * Setting this to true appends "build-report" to Emit, so the old flag and --emit both go
         * through the same path resolution. Setting it to false removes nothing that was already
         * emitted.
         */
        public static final HostedOptionKey<Boolean> BuildReport = new HostedOptionKey<Boolean>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                applyBuildReportChange(values, oldValue, newValue);
            }

            protected void applyBuildReportChange(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    BuildReportOptions.Emit.update(values, ReportFormat.BUILD_REPORT.name);
                }
            }
        };

        /**
         * Only an explicit true is checked; an unset or false value passes even when node source
         * position tracking is off.
         */
        private static void validateMappedCodeSizeBreakdown(HostedOptionKey<Boolean> option) {
            if (option.hasBeenSet() && option.getValue()) {
                if (!GraalOptions.TrackNodeSourcePosition.getValue(HostedOptionValues.singleton())) {
                    throw UserError.invalidOptionValue(BuildReportMappedCodeSizeBreakdown, true,
                                    "The mapped code size breakdown can only be used when node source position tracking is enabled (-H:+TrackNodeSourcePosition)");
                }
            }
        }

        /**
         * The null default lets isMappedCodeSizeBreakdownEnabled tell "not set" apart from an
         * explicit choice.
         */
        public static final HostedOptionKey<Boolean> BuildReportMappedCodeSizeBreakdown = new HostedOptionKey<>(null, BuildReportOptions::validateMappedCodeSizeBreakdown);
    }

    /**
     * True when any Emit value names build-report, including the one added by the BuildReport
     * flag.
     */
    public static boolean isBuildReportEnabled() {
        return BuildReportOptions.hasEmitRequest(BuildReportOptions.ReportFormat.BUILD_REPORT);
    }

    /**
     * An explicit setting wins; otherwise the breakdown follows TrackNodeSourcePosition, so
     * enabling tracking turns it on by default.
     */
    public static boolean isMappedCodeSizeBreakdownEnabled() {
        return BuildReportOptions.BuildReportMappedCodeSizeBreakdown.hasBeenSet()
                        ? BuildReportOptions.BuildReportMappedCodeSizeBreakdown.getValue()
                        : GraalOptions.TrackNodeSourcePosition.getValue(HostedOptionValues.singleton());
    }

    /**
     * One object per feature instance, handed to the artifact provider at registration and filled
     * by the later build hooks.
     */
    private final ReportData reportData = new ReportData();

    public ReportData getReportData() {
        return reportData;
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        // Without a build-report request the feature stays out of the configuration, so none of
        // its hooks run and no provider is registered.
        return isBuildReportEnabled();
    }

    @Override
    public List<Class<? extends Feature>> getRequiredFeatures() {
        return List.of(com.oracle.svm.enterprise.sbom.d.class);
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // Registered as the ArtifactProvider singleton, which shares this feature's reportData so
        // that data added in later hooks reaches the written report.
        ImageSingletons.add(EnterpriseReportFeature.ArtifactProvider.class, new BuildReportArtifacts(reportData));
    }

    @Override
    public void afterAnalysis(AfterAnalysisAccess access) {
        // The SBOM result is added only when an SbomDocument singleton has been registered by the
        // time analysis ends.
        if (ImageSingletons.contains(SbomDocument.class)) {
            var sbomResult = ImageSingletons.lookup(SbomDocument.class);
            reportData.addSbomResult(sbomResult);
        }
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        // The hosted implementation of the access object is needed to reach the method universe
        // and the compilation results.
        var methods = ((FeatureImpl.AfterCompilationAccessImpl) access).getUniverse().getMethods();
        var compilations = ((FeatureImpl.AfterCompilationAccessImpl) access).getCompilations();

        reportData.addCompilations(methods, compilations);

        if (ImageSingletons.contains(PrefixTree.class)) {
            var cpt = ImageSingletons.lookup(PrefixTree.class);
            // Call-prefix data is added only when at least one tree exists, and it is labelled
            // with the profile file names that were used.
            if (cpt.getTotalTreeCount() > 0) {

                String usedProfiles = getProfileNames();
                reportData.addCallPrefixes(cpt, usedProfiles);
            }
        }
    }

    /**
     * Joins the profile file names with ", ". For "/p/a.iprof" and "/p/b.iprof" it returns
     * "a.iprof, b.iprof". A null list, or paths with no file name, contribute nothing, which can
     * leave an empty string.
     */
    private static String getProfileNames() {
        StringJoiner profileJoiner = new StringJoiner(", ");
        List<Path> profilePaths = PGOFeature.getProfilePaths();
        if (profilePaths != null) {
            for (Path profilePath : profilePaths) {
                Path fileName = profilePath.getFileName();
                if (fileName != null) {
                    profileJoiner.add(fileName.toString());
                }
            }
        }
        return profileJoiner.toString();
    }
}
