/*
 * Adds this edition's parts of the image-builder progress output: a PGO entry after the compiler
 * name, a build report link, a security report, extra user recommendations and report artifacts on
 * success. afterAnalysis records in a static flag whether ObjectInputStream is reachable, and
 * afterBreakdowns later prints that flag, so the security line depends on analysis having run
 * first. The build report and embedded SBOM details come from optional ImageSingletons entries.
 * When one is absent, the output instead tells the user which option enables it.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.hosted.ml.features.provider.MlInferenceProvider;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.profiling.features.InstrumentationFeatures;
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
public class BuildReportFeature extends ProgressReporterFeature {
    public static boolean getDeserializationIncluded() {
        return deserializationIncluded;
    }

    /**
     * Static, so it is shared by all instances and reads false until afterAnalysis sets it.
     */
    private static boolean deserializationIncluded = false;

    public static void setDeserializationIncluded(boolean deserializationIncluded) {
        BuildReportFeature.deserializationIncluded = deserializationIncluded;
    }

    /**
     * Looked up as an image singleton. When none is registered, the link is replaced by a hint and
     * no report artifacts are written.
     */
    public interface ReportArtifacts {
        Path getReportPath();

        void writeArtifacts(BuildArtifacts artifacts);
    }

    /**
     * Optional image singleton whose counts fill the SBOM line of the security report.
     */
    public interface SbomInfo {
        int sizeInBytes();

        int componentCount();
    }

    @Override
    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
        // Reachability of ObjectInputStream serves as the test for whether the binary includes
        // Java deserialization.
        setDeserializationIncluded(access.isReachable(ObjectInputStream.class));
    }

    @Override
    protected void appendGraalSuffix(ProgressReporter.DirectPrinter l) {
        List<String> pgoKinds = new ArrayList<>();
        if (InstrumentationFeatures.isInstrumentationEnabled()) {
            pgoKinds.add("instrument");
        }
        if (PGOFeature.isPGOEnabled()) {
            pgoKinds.add("user-provided");
        }
        if (MlInferenceProvider.isMLInferenceEnabled()) {
            pgoKinds.add("ML-inferred");
        }
        // The JSON metric is recorded only when at least one kind is active, while the printed
        // text always shows a value.
        if (!pgoKinds.isEmpty()) {
            reporter.recordJsonMetric(ProgressReporterJsonHelper.GeneralInfo.GRAAL_COMPILER_PGO, pgoKinds);
        }
        // Kinds join in a fixed order: with instrumentation and user profiles on, this prints
        // 'instrument+user-provided', and with none it prints 'off'.
        String pgo = pgoKinds.isEmpty() ? "off" : String.join("+", pgoKinds);
        l.a(", ").doclink("PGO", "#recommendation-pgo").a(": ").a(pgo);
    }

    private ProgressReporter.DirectPrinter l() {
        return reporter.l();
    }

    @Override
    public void afterBreakdowns() {
        printBuildReportLink();
        printSecurityReport();
    }

    private void printBuildReportLink() {
        // The centered printer is dimmed here and reset before flushing, so the styling does not
        // carry into later output.
        ProgressReporter.CenteredTextPrinter p = reporter.centered().dim();
        if (ImageSingletons.contains(ReportArtifacts.class)) {
            Path reportPath = ImageSingletons.lookup(ReportArtifacts.class).getReportPath();
            p.a("For more details, open '").link(reportPath, true).a("'.");
        } else {
            p.a("Use '-H:+BuildReport' to create a report with more details.");
        }
        p.reset().flushln();
    }

    private void printSecurityReport() {
        l().printLineSeparator();
        l().yellowBold().a("Security report:").reset().println();
        l().a(" - Binary").a(deserializationIncluded ? " includes " : " does not include ").doclink("Java deserialization", "#glossary-deserialization").a(".").println();
        if (ImageSingletons.contains(SbomInfo.class)) {
            var sbomInfo = ImageSingletons.lookup(SbomInfo.class);
            l().a(" - ").doclink("Embedded SBOM", "#glossary-embedded-sbom").a(" contains %s component(s) and is %s in size.", sbomInfo.componentCount(), ByteFormattingUtil.bytesToHuman(sbomInfo.sizeInBytes())).println();
        } else {
            l().a(" - Use '--enable-sbom' to ").doclink("embed a Software Bill of Materials (SBOM)", "#glossary-embedded-sbom").a(" in the binary.").println();
        }
        if (SubstrateControlFlowIntegrity.enabled()) {
            final SubstrateControlFlowIntegrity cfi = SubstrateControlFlowIntegrity.singleton();
            // Hardware mode, which uses pointer authentication, is checked first. The software
            // line prints only when that is not the mode and software CFI is in use, and nothing
            // prints if neither holds.
            if (cfi.getCFIMode() == SubstrateControlFlowIntegrity.CFIOptions.HW) {
                l().a(" - ").doclink("Backwards-edge control-flow integrity (CFI)", "#glossary-backwards-edge-cfi").a(" enforced within the binary using pointer authentication codes (PAC).").println();
            } else if (SubstrateControlFlowIntegrity.useSoftwareCFI()) {
                l().a(" - ").doclink("Control-flow integrity (CFI) enforced in software", "#glossary-sw-cfi").a(" with target checks for indirect branches and function returns.").println();
            }
        }
        if (ImageSingletons.contains(Log4ShellFeature.class)) {
            String userWarning = ImageSingletons.lookup(Log4ShellFeature.class).getUserWarning();
            // A null warning means there is nothing to report, so no red line is printed.
            if (userWarning != null) {
                l().red().a(" - %s", userWarning).reset().println();
            }
        }
    }

    @Override
    public void createAdditionalArtifactsOnSuccess(BuildArtifacts artifacts) {
        if (ImageSingletons.contains(ReportArtifacts.class)) {
            ImageSingletons.lookup(ReportArtifacts.class).writeArtifacts(artifacts);
        }
    }

    @Override
    protected List<UserRecommendation> getRecommendations() {
        // The order sets how they are listed: G1GC and PGO come before the inherited
        // recommendations and QBM after them, and each lambda tells whether its recommendation
        // applies.
        List<UserRecommendation> recommendations = new ArrayList<>();
        recommendations.add(new UserRecommendation("G1GC", "Use the G1 GC ('--gc=G1') for improved latency and throughput.", BuildReportFeature::isG1GcRecommended));
        recommendations.add(new UserRecommendation("PGO", "Use Profile-Guided Optimizations ('--pgo') for improved throughput.", () -> !PGOFeature.isPGOEnabled()));
        recommendations.addAll(super.getRecommendations());
        recommendations.add(new UserRecommendation("QBM", "Use the quick build mode ('-Ob') to speed up builds during development.",
                        () -> !SubstrateOptions.useEconomyCompilerConfig()));
        return recommendations;
    }

    private static boolean isG1GcRecommended() {
        // G1 is suggested only on Linux AMD64 and only when the serial GC option was not set
        // explicitly.
        return !SubstrateOptions.UseSerialGC.hasBeenSet() && Platform.includedIn(Platform.LINUX_AMD64.class);
    }
}
