/*
 * Registers the build-report feature together with its options, and decides which report files to
 * produce and where to put them. The emit option takes comma-separated values of the form kind or
 * kind=path. Validation checks the kind name and allows at most one separator. For a file path, it
 * also checks that the file does not exist yet and that it ends with the kind's extension. A path
 * ending in the file separator counts as a directory, which receives the default file name. The
 * boolean BuildReport option appends the build-report kind to emit. When a build report is
 * requested, the feature fills its shared BuildReportSections: SBOM before compilation, then code
 * area, sampler and dynamic access after compilation.
 */
package com.oracle.svm.enterprise.hosted.buildreport;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.option.APIOption;
import com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.DynamicAccessSupport;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.sbom.SbomInfo;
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

/**
 * The feature is registered automatically, but isInConfiguration limits it to builds whose emit
 * option requests a build report.
 */
@AutomaticallyRegisteredFeature
public final class BuildReportSupport implements InternalFeature {

    public static final class BuildReportOptions {
        /**
         * Separates the kind from the path in each emit value. String.split treats this as a
         * regex, and '=' has no special regex meaning.
         */
        public static final String SEPARATOR = "=";

        public enum BuildReportKind {
            /**
             * The name is the token users write in the emit option; the extension is what an
             * explicit file path must end with.
             */
            BUILD_REPORT("build-report", ".html", "%s-build-report.html");

            private final String name;
            private final String extension;
            /**
             * The default build report file pattern. Should be formatted with a single string
             * argument - the image name.
             */
            private final String fileNamePattern;

            BuildReportKind(String name, String extension, String fileNamePattern) {
                this.name = name;
                this.extension = extension;
                this.fileNamePattern = fileNamePattern;
            }

            @Override
            public String toString() {
                return name;
            }

            /**
             * Example: for an image named app, this returns app-build-report.html.
             */
            private String getDefaultFileName() {
                String imageName = SubstrateOptions.Name.getValue();
                return fileNamePattern.formatted(imageName);
            }

            /**
             * Returns null for an unknown name; validateEmitOption turns that result into a user
             * error.
             */
            public static BuildReportKind fromName(String name) {
                for (BuildReportKind value : values()) {
                    if (value.name.equals(name)) {
                        return value;
                    }
                }
                return null;
            }

            public static String listKindNames() {
                // toString returns the user-facing name, so the list shows names such as
                // 'build-report'.
                return StringUtil.joinSingleQuoted(values());
            }
        }

        private static void validateEmitOption(HostedOptionKey<AccumulatingLocatableMultiOptionValue.Strings> option) {
            if (!option.hasBeenSet()) {
                return;
            }

            List<String> values = option.getValue().values();
            // An option that is set but holds no values is rejected, and the message lists the
            // accepted kinds.
            if (values.isEmpty()) {
                throw UserError.invalidOptionValue(Emit, "", "Accepted values are: %s".formatted(BuildReportKind.listKindNames()));
            }
            for (String value : values) {
                // Example: 'build-report=out/r.html' splits into two parts, while
                // 'build-report=a=b' gives three and is rejected. 'build-report=' gives one part,
                // because split drops trailing empty strings, so it falls back to the default
                // path.
                String[] split = value.split(SEPARATOR);
                if (split.length > 2) {
                    throw UserError.invalidOptionValue(Emit, value, "The value cannot contain more than one '%s'".formatted(SEPARATOR));
                }
                String kindName = split[0];
                BuildReportKind kind = BuildReportKind.fromName(kindName);
                if (kind == null) {
                    throw UserError.invalidOptionValue(Emit, value, "'%s' is not one of: %s".formatted(kindName, BuildReportKind.listKindNames()));
                }

                if (split.length == 2) {
                    // Validate the path
                    String outputPath = split[1];

                    try {
                        // Directory paths skip the existence and extension checks;
                        // resolveOutputPath appends the default file name to them later.
                        if (!isDirectoryPath(outputPath)) {
                            // Path.of may throw InvalidPathException for a malformed string, which
                            // the catch below reports as a user error.
                            if (Files.exists(Path.of(outputPath))) {
                                throw UserError.invalidOptionValue(Emit, value, "'%s' already exists. Please provide a different path or delete the file".formatted(outputPath));
                            }

                            if (!outputPath.endsWith(kind.extension)) {
                                throw UserError.invalidOptionValue(Emit, value, "'%s' does not end with '%s'".formatted(outputPath, kind.extension));
                            }
                        }
                    } catch (InvalidPathException e) {
                        throw UserError.invalidOptionValue(Emit, value, "'%s' is not a valid path".formatted(outputPath));
                    }
                }
            }
        }

        // Check if the provided path is a directory path
        private static boolean isDirectoryPath(String outputPath) {
            // Only a trailing platform separator marks a directory: on Linux, 'out/' qualifies but
            // 'out' does not.
            return outputPath.endsWith(File.separator);
        }

        /**
         * Example: for image app, 'reports/' becomes reports/app-build-report.html. Because that
         * path is relative, it is then resolved against the generated-files directory.
         */
        private static Path resolveOutputPath(String outputPath, String defaultFileName) {
            Path path;
            try {
                path = Path.of(outputPath);
            } catch (InvalidPathException e) {
                // Explicit paths were already parsed during emit validation, so a failure at this
                // point is treated as internal.
                throw VMError.shouldNotReachHere("Path validation failed", e);
            }
            if (BuildReportOptions.isDirectoryPath(outputPath)) {
                path = path.resolve(defaultFileName);
            }
            if (!path.isAbsolute()) {
                // The path provided is relative. We resolve it to the `generated` directory.
                path = NativeImageGenerator.generatedFiles(HostedOptionValues.singleton()).resolve(path);
            }
            return path;
        }

        private static boolean hasRequest(BuildReportKind kindName) {
            // True if at least one emit value names this kind, whether or not it carries a path.
            return Emit.getValue().values().stream().anyMatch(matchesKind(kindName));
        }

        public static List<Path> getOutputPaths(BuildReportKind kindName) {
            String defaultFileName = kindName.getDefaultFileName();
            // A value without '=' uses the default file name. distinct drops values that resolve
            // to the same path. Example: for image app, 'build-report' and
            // 'build-report=app-build-report.html' both end up as the same file in the generated
            // directory.
            return Emit.getValue().values().stream()
                    .filter(matchesKind(kindName))
                    .map(s -> {
                        String[] split = s.split(SEPARATOR);
                        String outputPath = split.length == 2 ? split[1] : defaultFileName;
                        return resolveOutputPath(outputPath, defaultFileName);
                    }).distinct().toList();
        }

        private static Predicate<String> matchesKind(BuildReportKind kindName) {
            return s -> {
                String[] split = s.split(SEPARATOR);
                // Only the part before the separator is compared, using exact, case-sensitive
                // string equality.
                return split[0].equals(kindName.name);
            };
        }

        private static void validateMappedCodeSizeOption(HostedOptionKey<Boolean> option) {
            // Only an explicit true conflicts with disabled source position tracking. Leaving the
            // option unset or setting it to false always passes.
            if (option.hasBeenSet() && option.getValue() && !GraalOptions.TrackNodeSourcePosition.getValue(HostedOptionValues.singleton())) {
                throw UserError.invalidOptionValue(BuildReportMappedCodeSizeBreakdown, true,
                        "The mapped code size breakdown can only be used when node source position tracking is enabled (-H:+TrackNodeSourcePosition)");
            }
        }

        @APIOption(name = "emit", valueSeparator = {' ', '='}) //
        public static final HostedOptionKey<AccumulatingLocatableMultiOptionValue.Strings> Emit = new HostedOptionKey<>(AccumulatingLocatableMultiOptionValue.Strings.buildWithCommaDelimiter(),
                BuildReportOptions::validateEmitOption);

        /**
         * Setting this option to true appends the build-report kind to Emit, so it behaves like
         * requesting that kind with its default path. Setting it to false does not remove a
         * request that already exists.
         */
        public static final HostedOptionKey<Boolean> BuildReport = new HostedOptionKey<>(false) {
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                updateEmitOption(values, oldValue, newValue);
            }

            @SuppressWarnings("unchecked")
            protected void updateEmitOption(EconomicMap<OptionKey<?>, Object> values, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    Emit.update(values, BuildReportKind.BUILD_REPORT.name);
                }
            }
        };

        /**
         * With -H:-BuildReportMappedCodeSizeBreakdown you can turn off mapped code size breakdown
         * in the build report. By default, code size breakdown is emitted only if compiler option
         * -H:+TrackNodeSourcePosition is present.
         */
        public static final HostedOptionKey<Boolean> BuildReportMappedCodeSizeBreakdown = new HostedOptionKey<>(null,
                BuildReportOptions::validateMappedCodeSizeOption);
    }

    /**
     * One instance per feature. The compilation hooks add sections to it, and getSections hands it
     * out so the report can be written.
     */
    private final BuildReportSections sections = new BuildReportSections();

    public static boolean isBuildReportEnabled() {
        return BuildReportOptions.hasRequest(BuildReportOptions.BuildReportKind.BUILD_REPORT);
    }

    public static boolean isMappedCodeSizeBreakdownEnabled() {
        // An explicit setting takes precedence; otherwise the breakdown follows the
        // TrackNodeSourcePosition compiler option.
        return BuildReportOptions.BuildReportMappedCodeSizeBreakdown.hasBeenSet()
                ? BuildReportOptions.BuildReportMappedCodeSizeBreakdown.getValue()
                : GraalOptions.TrackNodeSourcePosition.getValue(HostedOptionValues.singleton());
    }

    public BuildReportSections getSections() {
        return sections;
    }

    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return isBuildReportEnabled();
    }

    @Override
    public void beforeCompilation(BeforeCompilationAccess access) {
        // The SBOM section is added only when an SbomInfo singleton has been registered.
        if (ImageSingletons.contains(SbomInfo.class)) {
            SbomInfo sbomInfo = ImageSingletons.lookup(SbomInfo.class);
            sections.addSbomSection(sbomInfo.getDocument(), sbomInfo.getEntries());
        }
    }

    @Override
    public void afterCompilation(AfterCompilationAccess access) {
        // The access is cast to the hosted implementation, which gives both the universe methods
        // and the map of compile tasks.
        var methodsIndexedByUID = ((FeatureImpl.AfterCompilationAccessImpl) access).getUniverse().getMethods();
        var compilations = ((FeatureImpl.AfterCompilationAccessImpl) access).getCompilations();
        sections.addCodeAreaSection(methodsIndexedByUID, compilations);

        if (ImageSingletons.contains(PrefixTree.class)) {
            PrefixTree root = ImageSingletons.lookup(PrefixTree.class);
            // The sampler section is left out when the prefix tree holds no samples.
            if (root.getTotalSamples() > 0) {
                String profilePathNames = getProfilePathNames();
                sections.addSamplerSection(root, profilePathNames);
            }
        }
        if (DynamicAccessSupport.Options.ReportDynamicAccess.getValue()) {
            sections.addDynamicAccessSection();
        }
    }

    /**
     * Joins the file names of the PGO profile paths with ', '. It returns an empty string when
     * getProfilePaths returns null or an empty collection. A path without a file name component,
     * such as a root, is skipped.
     */
    private static String getProfilePathNames() {
        var joiner = new StringJoiner(", ");
        var profilePaths = PGOFeature.getProfilePaths();
        if (profilePaths != null) {
            for (Path path : profilePaths) {
                var name = path.getFileName();
                if (name != null) {
                    joiner.add(name.toString());
                }
            }
        }
        return joiner.toString();
    }
}
