/*
 * Extends the base build progress reporter with enterprise output, and the class is accessed only
 * at build time. After analysis it records whether ObjectInputStream is reachable, and that flag
 * later drives both isDeserializationEnabled and the deserialization line of the security report.
 * appendGraalSuffix adds the active PGO modes to the Graal line and to the JSON metrics.
 * afterBreakdowns prints a build-report hint followed by a security report, and
 * createAdditionalArtifactsOnSuccess writes the build report when it is enabled. The code
 * breakdown leaves out methods chosen for code compression, and the recommendation list places
 * extra entries around the inherited ones.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.util.ByteFormattingUtil;
import com.oracle.svm.enterprise.core.codecompression.CodeCompressionOptions;
import com.oracle.svm.enterprise.hosted.buildreport.BuildReportFeature;
import com.oracle.svm.enterprise.hosted.buildreport.BuildReporter;
import com.oracle.svm.enterprise.hosted.codecompression.CodeCompressionMethodSelection;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.obfuscation.ObfuscationInformation;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.profiling.features.jfr.JfrEnterpriseFeature;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.enterprise.hosted.sbom.SBOMInformation;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.Log4ShellSupport;
import com.oracle.svm.hosted.ProgressReporter;
import com.oracle.svm.hosted.ProgressReporterJsonHelper;
import com.oracle.svm.hosted.ProgressReporterSupport;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.io.ObjectInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Enterprise-specific extension for {@link ProgressReporterSupport}.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
public final class EnterpriseProgressReporterSupport extends ProgressReporterSupport {

    private static final String BULLET_POINT = " - ";

    /**
     * Set only in afterAnalysis, so any read before analysis finishes sees the default false.
     */
    private boolean deserializationEnabled;

    @Override
    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
        super.afterAnalysis(access);
        // Calling super first keeps the base bookkeeping in place; reachability of
        // ObjectInputStream is taken as the sign that the image can deserialize Java objects.
        deserializationEnabled = access.isReachable(ObjectInputStream.class);
    }

    /**
     * Builds the PGO part of the Graal line from four independent checks, joined with '+' in a
     * fixed order; for example, sampling together with a user-provided profile gives ', PGO:
     * sampling+user-provided', and no active mode gives ', PGO: off'.
     */
    public void appendGraalSuffix(ProgressReporter.DirectPrinter graalLine) {
        List<String> pgoModes = new ArrayList<>();
        if (JfrEnterpriseFeature.isPGOExecutionSamplerModeEnabled()) {
            pgoModes.add("sampling");
        }
        if (ProfilingOptions.ProfilingEnabled.getValue()) {
            pgoModes.add("instrument");
        }
        if (PGOFeature.isPGOEnabled()) {
            pgoModes.add("user-provided");
        }
        if (ProfileInferenceFeature.shouldRunMLProfileInference()) {
            pgoModes.add("ML-inferred");
        }
        // The JSON metric is recorded only when at least one mode is active, so 'off' appears in
        // the text but never in the JSON.
        if (!pgoModes.isEmpty()) {
            reporter.recordJsonMetric(ProgressReporterJsonHelper.GeneralInfo.GRAAL_COMPILER_PGO, pgoModes);
        }
        String pgoString = pgoModes.isEmpty() ? "off" : String.join("+", pgoModes);
        graalLine.a(", ").doclink("PGO", "#recommendation-pgo").a(": ").a(pgoString);
    }

    /**
     * The hint comes first, and the separator line that opens the security report then divides the
     * two.
     */
    public void afterBreakdowns() {
        printBuildReportHint();
        printSecurityReport();
    }

    /**
     * Delegates to the build reporter singleton only when the build report is enabled; otherwise
     * no extra artifact is produced here.
     */
    public void createAdditionalArtifactsOnSuccess(BuildArtifacts artifacts) {
        if (BuildReportFeature.isBuildReportEnabled()) {
            BuildReporter.singleton().create(artifacts);
        }
    }

    @Override
    public boolean isDeserializationEnabled() {
        return deserializationEnabled;
    }

    @Override
    protected Collection<CompileQueue.CompileTask> getCodeBreakdownCompilationTasks(FeatureImpl.AfterCompilationAccessImpl access) {
        // With code compression on, methods chosen for compression are dropped from the breakdown,
        // so of ten compiled methods with three compressed only seven are counted; otherwise the
        // base selection applies.
        if (CodeCompressionOptions.isCodeCompressionEnabled()) {
            CodeCompressionMethodSelection methodSelection = CodeCompressionMethodSelection.singleton();
            return access.getCompilationTasks().stream()
                            .filter(task -> !methodSelection.isCompressed(task.method))
                            .toList();
        }
        return super.getCodeBreakdownCompilationTasks(access);
    }

    @Override
    public List<ProgressReporterSupport.UserRecommendation> getRecommendations() {
        // Order shapes the output: the G1 and PGO hints come before the inherited ones and the
        // quick build mode hint comes last. Each entry carries a condition that decides whether it
        // is shown.
        List<ProgressReporterSupport.UserRecommendation> hints = new ArrayList<>();
        hints.add(new ProgressReporterSupport.UserRecommendation("G1GC", "Use the G1 GC ('--gc=G1') for improved latency and throughput.", EnterpriseProgressReporterSupport::recommendG1GC));
        // Suggested only when neither a user-provided profile nor instrumentation profiling is in
        // use.
        hints.add(new ProgressReporterSupport.UserRecommendation("PGO", "Use Profile-Guided Optimizations ('--pgo') for improved throughput.", () -> !PGOFeature.isPGOEnabled() && !ProfilingOptions.isProfilingEnabled()));
        hints.addAll(super.getRecommendations());
        // Suggested only when the economy compiler configuration is not already selected.
        hints.add(new ProgressReporterSupport.UserRecommendation("QBM", "Use the quick build mode ('-Ob') to speed up builds during development.", () -> !SubstrateOptions.useEconomyCompilerConfig()));
        return hints;
    }

    /**
     * Shorthand used by every security-report line to obtain a printer from the inherited
     * reporter.
     */
    private ProgressReporter.DirectPrinter directPrinter() {
        return reporter.l();
    }

    private void printBuildReportHint() {
        // The hint is centered and dimmed; reset is called before flushln so the line ends with
        // the dim style cleared.
        ProgressReporter.CenteredTextPrinter printer = reporter.centered().dim();
        if (BuildReportFeature.isBuildReportEnabled()) {
            /* Only the first target path is shown. */
            Path targetPath = BuildReporter.getTargetPaths().getFirst();
            printer.a("For more details, open '").link(targetPath, true).a("'.");
        } else {
            printer.a("Use '--emit build-report' to create a report with more details.");
        }
        printer.reset().flushln();
    }

    private void printSecurityReport() {
        directPrinter().printLineSeparator();

        directPrinter().yellowBold().a("Security report:").reset().println();
        // Relies on the flag captured in afterAnalysis, so this must run after analysis for the
        // line to reflect the image.
        directPrinter().a(BULLET_POINT + "Binary").a(deserializationEnabled ? " includes " : " does not include ")
                        .doclink("Java deserialization", "#glossary-deserialization").a(".").println();

        // SBOM Information
        printSBOMInformation();

        // Obfuscation Information
        printObfuscationInformation();

        // CFI
        if (SubstrateControlFlowIntegrity.enabled()) {
            // Hardware mode reports backwards-edge CFI through pointer authentication; otherwise a
            // line appears only for software CFI, and any other mode prints nothing.
            SubstrateControlFlowIntegrity.CFIOptions mode = SubstrateControlFlowIntegrity.singleton().getCFIMode();
            if (mode == SubstrateControlFlowIntegrity.CFIOptions.HW) {
                directPrinter().a(BULLET_POINT).doclink("Backwards-edge control-flow integrity (CFI)", "#glossary-backwards-edge-cfi")
                                .a(" enforced within the binary using pointer authentication codes (PAC).").println();
            } else if (SubstrateControlFlowIntegrity.useSoftwareCFI()) {
                directPrinter().a(BULLET_POINT).doclink("Control-flow integrity (CFI) enforced in software", "#glossary-sw-cfi")
                                .a(" with target checks for indirect branches and function returns.").println();
            }
        }

        // Log4Shell warning
        String userWarning = Log4ShellSupport.singleton().getUserWarning();
        // A null warning means there is nothing to report, so no red line is printed.
        if (userWarning != null) {
            directPrinter().red().a(BULLET_POINT + "%s", userWarning).reset().println();
        }
    }

    /**
     * With SBOM information registered, prints one line giving the format, component count,
     * optional class-level note and storage targets, then counts of unmatched types and unhashed
     * components; without it, prints that the SBOM feature was disabled.
     */
    private void printSBOMInformation() {
        if (ImageSingletons.contains(SBOMInformation.class)) {
            SBOMInformation sbomInformation = ImageSingletons.lookup(SBOMInformation.class);
            ProgressReporter.DirectPrinter printer = directPrinter().a(BULLET_POINT).a("%s ", sbomInformation.sbomReadableFormat())
                            .doclink("SBOM", "#glossary-sbom").a(" with " + sbomInformation.numberOfComponents() + " component(s)");
            if (sbomInformation.isClassLevelEnabled()) {
                printer.a(" and class-level info");
            }
            printer.a(" is");

            boolean isEmbedded = sbomInformation.embeddedByteSize() != null;
            boolean isSavedToClasspath = sbomInformation.targetClassPath() != null;
            boolean isExported = sbomInformation.isExported();
            // Counts the storage targets so each appended part can choose its delimiter;
            // printsRemaining drops by one before each part is written, so it reaches zero at the
            // last one.
            int numStorageOptions = (isEmbedded ? 1 : 0) + (isSavedToClasspath ? 1 : 0) + (isExported ? 1 : 0);
            int printsRemaining = numStorageOptions;

            if (isEmbedded) {
                printsRemaining--;
                printer.a(" embedded in binary (%s)", ByteFormattingUtil.bytesToHuman(sbomInformation.embeddedByteSize()));
            }
            if (isSavedToClasspath) {
                printsRemaining--;
                printer.a("%s saved to class path (%s)", sbomStorageOptionDelimiter(numStorageOptions, printsRemaining), sbomInformation.targetClassPath());
            }
            if (isExported) {
                printsRemaining--;
                printer.a("%s exported as JSON (see build artifacts)", sbomStorageOptionDelimiter(numStorageOptions, printsRemaining));
            }
            printer.a(".");

            List<String> missingTypes = sbomInformation.missingTypes();
            if (!missingTypes.isEmpty()) {
                printer.a(" %s type(s) could not be associated to a component.", missingTypes.size());
            }
            Integer numMissingHashes = sbomInformation.missingComponentHashes();
            // A null count is treated like zero, so the hash note appears only for a positive
            // count.
            if (numMissingHashes != null && numMissingHashes > 0) {
                printer.a(" %s component(s) without hashes.", numMissingHashes);
            }
            printer.println();
        } else {
            directPrinter().a(BULLET_POINT).doclink("Software Bill of Materials (SBOM) feature", "#glossary-sbom")
                            .a(" was disabled.").println();
        }
    }

    private void printObfuscationInformation() {
        ProgressReporter.DirectPrinter printer = directPrinter();
        printer.a(BULLET_POINT).doclink("Advanced obfuscation", "#glossary-obfuscation");
        if (ImageSingletons.contains(ObfuscationInformation.class)) {
            printer.a(" was applied to your application and libraries.");
        } else {
            printer.a(" not enabled; enable with '%s' (experimental support).", "-H:AdvancedObfuscation=\"\"");
        }
        printer.println();
    }

    /**
     * Picks the text placed before a storage part: none with a single target, ',' before a middle
     * part, and ' and' or ', and' before the last. With all three targets the line reads 'embedded
     * in binary (...), saved to class path (...), and exported as JSON ...'; with only embedding
     * and class path it reads 'embedded in binary (...) and saved to class path (...)'.
     */
    private static String sbomStorageOptionDelimiter(int numStorageOptions, int printsRemaining) {
        if (numStorageOptions == 1) {
            return "";
        }
        String and = numStorageOptions > 2 ? ", and" : " and";
        return printsRemaining == 0 ? and : ",";
    }

    /**
     * Recommended only when no GC has been chosen explicitly and the target is Linux on AMD64 or
     * AArch64.
     */
    private static boolean recommendG1GC() {
        return !SubstrateOptions.SupportedGCs.hasBeenSet() && (Platform.includedIn(Platform.LINUX_AMD64.class) || Platform.includedIn(Platform.LINUX_AARCH64.class));
    }
}
