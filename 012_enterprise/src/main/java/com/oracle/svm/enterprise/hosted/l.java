/*
 * This progress reporter feature adds several items to the build output. After analysis it records
 * whether ObjectInputStream is reachable, and it adds a PGO summary to the compiler line. After
 * the breakdowns it prints a build report hint and a security report. On success it writes build
 * reports as artifacts, and it adds extra recommendations around the inherited ones. The static
 * deserializationReachable flag is written in afterAnalysis and read in printSecurityReport, so
 * the security line is only accurate once analysis has finished. Before then the flag holds its
 * default, false.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.hosted.buildreport.BuildReportSections;
import com.oracle.svm.enterprise.hosted.buildreport.BuildReportSupport;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.obfuscation.MappingSupplier;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.profiling.features.jfr.JfrSamplingSupport;
import com.oracle.svm.enterprise.hosted.profilingframework.PgoInstrumentationFeature;
import com.oracle.svm.enterprise.hosted.sbom.SbomInfo;
import com.oracle.svm.hosted.ByteFormattingUtil;
import com.oracle.svm.hosted.Log4ShellFeature;
import com.oracle.svm.hosted.ProgressReporter;
import com.oracle.svm.hosted.ProgressReporterFeature;
import com.oracle.svm.hosted.ProgressReporterJsonHelper;

import java.io.ObjectInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticallyRegisteredFeature
public class l extends ProgressReporterFeature {
    /**
     * The flag is static, so all instances share it. It is written through the setter below.
     */
    private static boolean deserializationReachable;

    public static boolean isDeserializationReachable() {
        return deserializationReachable;
    }

    public static void setDeserializationReachable(boolean deserializationReachable) {
        l.deserializationReachable = deserializationReachable;
    }

    @Override
    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
        super.afterAnalysis(access);
        // Reachability of ObjectInputStream stands as the signal for Java deserialization in the
        // security report.
        setDeserializationReachable(access.isReachable(ObjectInputStream.class));
    }

    @Override
    protected void appendGraalSuffix(ProgressReporter.DirectPrinter printer) {
        // Suffixes keep a fixed order: sampling, instrument, user-provided, ML-inferred. With JFR
        // sampling and user PGO enabled, the summary reads "sampling+user-provided".
        List<String> suffixes = new ArrayList<>();
        if (JfrSamplingSupport.isSamplingEnabled()) {
            suffixes.add("sampling");
        }
        if (PgoInstrumentationFeature.ProfilingOptions.ProfilingEnabled.getValue()) {
            suffixes.add("instrument");
        }
        if (PGOFeature.isPGOEnabled()) {
            suffixes.add("user-provided");
        }
        if (ProfileInferenceFeature.shouldRunMLProfileInference()) {
            suffixes.add("ML-inferred");
        }

        // The JSON metric is recorded only when at least one suffix exists, while the printed line
        // always appears, showing "off" when the list is empty.
        if (!suffixes.isEmpty()) {
            reporter.recordJsonMetric(ProgressReporterJsonHelper.GeneralInfo.GRAAL_COMPILER_PGO, suffixes);
        }

        String pgoSummary = suffixes.isEmpty() ? "off" : String.join("+", suffixes);
        printer.a(", ").doclink("PGO", "#recommendation-pgo").a(": ").a(pgoSummary);
    }

    private static final String linePrefix = " - ";

    private ProgressReporter.DirectPrinter directPrinter() {
        return reporter.l();
    }

    @Override
    public void afterBreakdowns() {
        // The build report hint is printed before the security report.
        printBuildReportHint();
        printSecurityReport();
    }

    private void printBuildReportHint() {
        ProgressReporter.CenteredTextPrinter printer = reporter.centered().dim();
        if (BuildReportSupport.isBuildReportEnabled()) {
            // Only the first report path is shown. List.getFirst throws on an empty list, so an
            // enabled build report needs at least one path.
            Path firstPath = BuildReportSections.getBuildReportPaths().getFirst();
            printer.a("For more details, open '").link(firstPath, true).a("'.");
        } else {
            printer.a("Use '--emit build-report' to create a report with more details.");
        }
        // reset ends the dim styling before the line is flushed.
        printer.reset().flushln();
    }

    private void printSecurityReport() {
        directPrinter().printLineSeparator();
        directPrinter().yellowBold().a("Security report:").reset().println();
        // Prints "includes" or "does not include" depending on the flag set in afterAnalysis.
        directPrinter().a(linePrefix + "Binary").a(deserializationReachable ? " includes " : " does not include ").doclink("Java deserialization", "#glossary-deserialization")
                        .a(".").println();
        printSbomInfo();
        printObfuscationInfo();
        // A CFI line appears only when CFI is enabled. Hardware mode takes precedence over
        // software CFI, and if neither matches, no line is printed.
        if (SubstrateControlFlowIntegrity.enabled()) {
            if (SubstrateControlFlowIntegrity.singleton().getCFIMode() == SubstrateControlFlowIntegrity.CFIOptions.HW) {
                directPrinter().a(linePrefix).doclink("Backwards-edge control-flow integrity (CFI)", "#glossary-backwards-edge-cfi")
                                .a(" enforced within the binary using pointer authentication codes (PAC).").println();
            } else if (SubstrateControlFlowIntegrity.useSoftwareCFI()) {
                directPrinter().a(linePrefix).doclink("Control-flow integrity (CFI) enforced in software", "#glossary-sw-cfi")
                                .a(" with target checks for indirect branches and function returns.").println();
            }
        }
        // The warning is printed in red only when the Log4Shell singleton exists and returns a
        // non-null warning.
        if (ImageSingletons.contains(Log4ShellFeature.class)) {
            String userWarning = ImageSingletons.lookup(Log4ShellFeature.class).getUserWarning();
            if (userWarning != null) {
                directPrinter().red().a(linePrefix + "%s", userWarning).reset().println();
            }
        }
    }

    private void printSbomInfo() {
        if (ImageSingletons.contains(SbomInfo.class)) {
            var sbomInfo = ImageSingletons.lookup(SbomInfo.class);
            var printer = directPrinter().a(linePrefix).a("%s ", sbomInfo.getFormatName()).doclink("SBOM", "#glossary-sbom")
                            .a(" with " + sbomInfo.getComponentCount() + " component(s)");
            if (sbomInfo.isClassLevelEnabled()) {
                printer.a(" and class-level info");
            }
            printer.a(" is");
            // Each flag marks one selected output: embedded when a compressed length is present,
            // class path when a resource path is present, and export when enabled.
            boolean embedded = sbomInfo.getCompressedLength() != null;
            boolean classpath = sbomInfo.getClasspathResourcePath() != null;
            boolean export = sbomInfo.isExportEnabled();
            // total is fixed and remaining counts down, so listSeparator can tell the last printed
            // output from the earlier ones.
            int total = (embedded ? 1 : 0) + (classpath ? 1 : 0) + (export ? 1 : 0); // selected outputs
            int remaining = total;
            if (embedded) {
                remaining--;
                printer.a(" embedded in binary (%s)", ByteFormattingUtil.bytesToHuman(sbomInfo.getCompressedLength().intValue()));
            }
            if (classpath) {
                remaining--;
                // With all three outputs, total=3. Embedded leaves remaining=2 with no separator,
                // class path leaves remaining=1 and gets ",", and export leaves remaining=0 and
                // gets ", and".
                printer.a("%s saved to class path (%s)", listSeparator(total, remaining), sbomInfo.getClasspathResourcePath());
            }
            if (export) {
                remaining--;
                printer.a("%s exported as JSON (see build artifacts)", listSeparator(total, remaining));
            }
            printer.a(".");

            // Each entry counts as a type that could not be matched to a component. Its count is
            // added only when the list is non-empty.
            var failures = sbomInfo.getEntries();
            if (!failures.isEmpty()) {
                printer.a(" %s type(s) could not be associated to a component.", failures.size());
            }
            printer.println();
        } else {
            // Without an SbomInfo singleton, the line states that the feature was disabled.
            directPrinter().a(linePrefix).doclink("Software Bill of Materials (SBOM) feature", "#glossary-sbom").a(" was disabled.").println();
        }
    }

    private void printObfuscationInfo() {
        ProgressReporter.DirectPrinter printer = directPrinter();
        printer.a(linePrefix).doclink("Advanced obfuscation", "#glossary-obfuscation");
        // The rest of this line depends only on whether a MappingSupplier singleton is registered.
        if (ImageSingletons.contains(MappingSupplier.class)) {
            printer.a(" was applied to your application and libraries.");
        } else {
            printer.a(" not enabled; enable with '%s' (experimental support).", "-H:AdvancedObfuscation=\"\"");
        }
        printer.println();
    }

    /**
     * Returns an empty string for a single output and "," before any output that is not last.
     * Before the last output it returns " and" for two outputs and ", and" for three. For example,
     * total=2 with remaining=0 gives " and".
     */
    private static String listSeparator(int total, int remaining) {
        if (total == 1) {
            return "";
        }
        return remaining == 0 ? ((total > 2) ? ", and" : " and") : ",";
    }

    @Override
    public void createAdditionalArtifactsOnSuccess(BuildArtifacts artifacts) {
        // Reports are written only when the build report is enabled. Otherwise no extra artifact
        // is created.
        if (BuildReportSupport.isBuildReportEnabled()) {
            ImageSingletons.lookup(BuildReportSupport.class).getSections().writeReports(artifacts);
        }
    }

    @Override
    protected List<UserRecommendation> getRecommendations() {
        // The resulting order is G1GC, then PGO, then the inherited recommendations, then QBM
        // last. Each condition is passed as a supplier.
        List<UserRecommendation> recommendations = new ArrayList<>();

        recommendations.add(new UserRecommendation("G1GC", "Use the G1 GC ('--gc=G1') for improved latency and throughput.", l::isG1GcPreferred));
        recommendations.add(new UserRecommendation("PGO", "Use Profile-Guided Optimizations ('--pgo') for improved throughput.",
                        () -> !PGOFeature.isPGOEnabled() && !PgoInstrumentationFeature.isProfilingEnabled()));
        recommendations.addAll(super.getRecommendations());
        // The quick build mode is recommended whenever the economy compiler configuration is not
        // in use.
        recommendations.add(new UserRecommendation("QBM", "Use the quick build mode ('-Ob') to speed up builds during development.", () -> !SubstrateOptions.useEconomyCompilerConfig()));

        return recommendations;
    }

    private static boolean isG1GcPreferred() {
        // G1 is recommended only when the user has not set SupportedGCs and the target platform is
        // Linux on AMD64.
        return !SubstrateOptions.SupportedGCs.hasBeenSet() && Platform.includedIn(Platform.LINUX_AMD64.class);
    }
}
