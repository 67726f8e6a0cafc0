/*
 * Extends the build progress report with profile-guided-optimization sources, a build-report link,
 * a security report and extra recommendations. After analysis it records in a static flag whether
 * ObjectInputStream is reachable. The security report, printed after the breakdowns, reads that
 * flag together with the SBOM, control-flow-integrity and Log4Shell information when those are
 * present. An optional ArtifactProvider singleton supplies the report path for the link and
 * creates additional artifacts on a successful build; without it the report suggests the option
 * that creates one.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.enterprise.hosted.ml.features.provider.ProfileInferenceFeature;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.profiling.features.ProfilingFeature;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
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

@SuppressWarnings("unused")
@AutomaticallyRegisteredFeature
public class EnterpriseReportFeature extends ProgressReporterFeature {

    /**
     * Looked up as an image singleton: its first artifact path becomes the report link, and its
     * presence also turns on embedded-resource collection in EnterpriseResourcesFeature.
     */
    public interface ArtifactProvider {
        List<Path> getArtifactPaths();

        void createArtifacts(BuildArtifacts artifacts);
    }

    /** Returns whether Java deserialization is included in this image. */
    public static boolean getDeserializationIncluded() {
        return deserializationIncluded;
    }

    public static void setDeserializationIncluded(boolean value) {
        deserializationIncluded = value;
    }

    /**
     * Static, so it is not tied to a feature instance; it stays false until afterAnalysis sets it.
     */
    private static boolean deserializationIncluded = false;

    @Override
    public void afterAnalysis(Feature.AfterAnalysisAccess access) {
        super.afterAnalysis(access);
        // Set here because reachability of ObjectInputStream is only settled once analysis has
        // finished; the base step runs first.
        setDeserializationIncluded(access.isReachable(ObjectInputStream.class));
    }

    @Override
    protected void warnAboutVectorAPI() {
        // The base Vector API warning is issued only when Vector API support is off.
        if (!SubstrateOptions.VectorAPISupport.getValue()) {
            super.warnAboutVectorAPI();
        }
    }

    @Override
    protected void appendGraalSuffix(ProgressReporter.DirectPrinter l) {
        List<String> sources = new ArrayList<>();
        if (ProfilingOptions.isSamplingProfilerEnabled()) {
            sources.add("sampling");
        }
        if (ProfilingFeature.Options.ProfilingEnabled.getValue()) {
            sources.add("instrument");
        }
        if (PGOFeature.isPGOEnabled()) {
            sources.add("user-provided");
        }
        if (ProfileInferenceFeature.shouldRunMLProfileInference()) {
            sources.add("ML-inferred");
        }

        // With no source the JSON metric is left out and the text reads "off"; otherwise the
        // sources are joined with "+", e.g. sampling and user-provided give "PGO:
        // sampling+user-provided".
        if (!sources.isEmpty()) {
            reporter.recordJsonMetric(ProgressReporterJsonHelper.GeneralInfo.GRAAL_COMPILER_PGO, sources);
        }
        String sourcesStr = sources.isEmpty() ? "off" : String.join("+", sources);
        l.a(", ").doclink("PGO", "#recommendation-pgo").a(": ").a(sourcesStr);
    }

    private ProgressReporter.DirectPrinter directPrinter() {
        return reporter.l();
    }

    @Override
    public void afterBreakdowns() {
        printBuildReportLink();
        printSecurityReport();
    }

    private void printBuildReportLink() {
        ProgressReporter.CenteredTextPrinter report = reporter.centered().dim();
        if (ImageSingletons.contains(ArtifactProvider.class)) {
            // Only the first path is linked, so a registered provider must return a non-empty list
            // or getFirst throws.
            Path reportPath = ImageSingletons.lookup(ArtifactProvider.class).getArtifactPaths().getFirst();
            report.a("For more details, open '").link(reportPath, true).a("'.");
        } else {
            report.a("Use '--emit build-report' to create a report with more details.");
        }
        // reset ends the dim styling before the line is flushed.
        report.reset().flushln();
    }

    private void printSecurityReport() {
        directPrinter().printLineSeparator();
        directPrinter().yellowBold().a("Security report:").reset().println();
        directPrinter().a(" - Binary").a(deserializationIncluded ? " includes " : " does not include ").doclink("Java deserialization", "#glossary-deserialization").a(".").println();
        printSbomInfo();
        // At most one CFI line is printed: the hardware PAC mode is reported first, software CFI
        // otherwise, and any other mode prints nothing.
        if (SubstrateControlFlowIntegrity.enabled()) {
            if (SubstrateControlFlowIntegrity.singleton().getCFIMode() == SubstrateControlFlowIntegrity.CFIOptions.HW) {
                directPrinter().a(" - ").doclink("Backwards-edge control-flow integrity (CFI)", "#glossary-backwards-edge-cfi")
                                .a(" enforced within the binary using pointer authentication codes (PAC).").println();
            } else if (SubstrateControlFlowIntegrity.useSoftwareCFI()) {
                directPrinter().a(" - ").doclink("Control-flow integrity (CFI) enforced in software", "#glossary-sw-cfi")
                                .a(" with target checks for indirect branches and function returns.").println();
            }
        }
        if (ImageSingletons.contains(Log4ShellFeature.class)) {
            String warning = ImageSingletons.lookup(Log4ShellFeature.class).getUserWarning();
            // The Log4Shell feature may have no warning, in which case nothing is printed.
            if (warning != null) {
                directPrinter().red().a(" - %s", warning).reset().println();
            }
        }
    }

    private void printSbomInfo() {
        if (ImageSingletons.contains(SbomInfo.class)) {
            SbomInfo info = ImageSingletons.lookup(SbomInfo.class);
            ProgressReporter.DirectPrinter l = directPrinter().a(" - ").a("%s", info.getFormatName()).doclink(" SBOM", "#glossary-sbom").a(" with " + info.getComponentCount() + " component(s)");
            if (info.hasClassLevelInfo()) {
                l.a(" and class-level info");
            }
            l.a(" is");

            boolean written = false;
            boolean isEmbeddedToBinary = info.getEmbeddedSize() != null;
            boolean isSavedToClassPath = info.getClassPathLocation() != null;
            boolean isExportedAsJson = info.isExportedAsJson();

            // count is how many places the SBOM went to, and leftCount how many are still to be
            // printed after the current one; listSeparator uses both to join them into a readable
            // list.
            int count = (isEmbeddedToBinary ? 1 : 0);
            count += (isSavedToClassPath ? 1 : 0);
            count += (isExportedAsJson ? 1 : 0);

            int leftCount = count;

            if (isEmbeddedToBinary) {
                l.a(" embedded in binary (%s)", ByteFormattingUtil.bytesToHuman(info.getEmbeddedSize()));
                written = true;
                leftCount--;
            }
            if (isSavedToClassPath) {
                leftCount--;
                // With all three places, count is 3: the embedded item leaves leftCount 2, this
                // item leaves 1 and gets ",", and the JSON item leaves 0 and gets ", and".
                l.a("%s saved to class path (%s)", (written ? listSeparator(count, leftCount) : ""), info.getClassPathLocation());
                written = true;
            }
            if (isExportedAsJson) {
                leftCount--;
                // With only two places, e.g. embedded and JSON, leftCount reaches 0 here while
                // count is 2, so the separator is " and" with no comma.
                l.a("%s exported as JSON (see build artifacts)", written ? listSeparator(count, leftCount) : "");
            }
            l.a(".").println();
        } else {
            directPrinter().a(" - Use '--enable-sbom' to ").doclink("assemble a Software Bill of Materials (SBOM)", "#glossary-sbom").a(".").println();
        }
    }

    /* Separator written before an item, given the list size and the number of items after it. */
    private static String listSeparator(int size, int current) {
        // A single item needs no separator; the last of two items gets " and", the last of three
        // or more gets ", and", and earlier items get a comma.
        if (size == 1) {
            return "";
        }
        if (current == 0) {
            return size > 2 ? ", and" : " and";
        }
        return ",";
    }

    /**
     * When registered as an image singleton its details are printed; a null from getEmbeddedSize
     * or getClassPathLocation leaves that place out of the sentence.
     */
    public interface SbomInfo {
        String getFormatName();

        int getComponentCount();

        default Integer getEmbeddedSize() {
            return null;
        }

        default String getClassPathLocation() {
            return null;
        }

        boolean isExportedAsJson();

        boolean hasClassLevelInfo();
    }

    @Override
    public void createAdditionalArtifactsOnSuccess(BuildArtifacts artifacts) {
        // Without a provider no extra artifacts are created.
        if (ImageSingletons.contains(ArtifactProvider.class)) {
            ImageSingletons.lookup(ArtifactProvider.class).createArtifacts(artifacts);
        }
    }

    @Override
    protected List<UserRecommendation> getRecommendations() {
        // The list keeps this order: G1GC and PGO first, then the base recommendations, then quick
        // build mode last; each supplier decides whether its recommendation applies.
        List<UserRecommendation> recommendations = new ArrayList<>();
        recommendations.add(new UserRecommendation("G1GC", "Use the G1 GC ('--gc=G1') for improved latency and throughput.", EnterpriseReportFeature::isG1GCRecommended));
        recommendations.add(new UserRecommendation("PGO", "Use Profile-Guided Optimizations ('--pgo') for improved throughput.",
                        () -> !PGOFeature.isPGOEnabled()));
        recommendations.addAll(super.getRecommendations());
        recommendations.add(new UserRecommendation("QBM", "Use the quick build mode ('-Ob') to speed up builds during development.",
                        () -> !SubstrateOptions.useEconomyCompilerConfig()));
        return recommendations;
    }

    private static boolean isG1GCRecommended() {
        // G1 is suggested only when no GC choice was given and the target is Linux on AMD64.
        return !SubstrateOptions.SupportedGCs.hasBeenSet() && Platform.includedIn(Platform.LINUX_AMD64.class);
    }
}
