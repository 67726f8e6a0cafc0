/*
 * Builds one HTML-style build report from separate sections and writes it to every configured
 * output path. The data-collecting add methods each build a section from data handed in by other
 * build phases and place it at the index given by SectionPosition. They must run before create,
 * because create generates the file. Create adds the summary, image heap and resources sections,
 * writes the report once to the first target path, and copies it to the others. The instance is
 * reached through ImageSingletons, and all methods share its single Report.
 */
package com.oracle.svm.enterprise.hosted.buildreport;

import com.oracle.graal.reporter.Report;
import com.oracle.graal.reporter.Reporter;
import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.enterprise.hosted.DynamicAccessReporterFeature;
import com.oracle.svm.enterprise.hosted.EnterpriseReportFeature;
import com.oracle.svm.enterprise.hosted.buildreport.data.CodeAreaData;
import com.oracle.svm.enterprise.hosted.buildreport.data.DynamicAccessData;
import com.oracle.svm.enterprise.hosted.buildreport.data.ImageHeapData;
import com.oracle.svm.enterprise.hosted.buildreport.data.ResourcesData;
import com.oracle.svm.enterprise.hosted.buildreport.data.SBOMData;
import com.oracle.svm.enterprise.hosted.buildreport.data.SamplerOutputData;
import com.oracle.svm.enterprise.hosted.buildreport.data.SummaryData;
import com.oracle.svm.enterprise.hosted.buildreport.section.CodeAreaSection;
import com.oracle.svm.enterprise.hosted.buildreport.section.DynamicAccessSection;
import com.oracle.svm.enterprise.hosted.buildreport.section.ImageHeapSection;
import com.oracle.svm.enterprise.hosted.buildreport.section.ResourcesSection;
import com.oracle.svm.enterprise.hosted.buildreport.section.SbomSection;
import com.oracle.svm.enterprise.hosted.buildreport.section.SamplerOutputSection;
import com.oracle.svm.enterprise.hosted.buildreport.section.SummarySection;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree;
import com.oracle.svm.enterprise.hosted.obfuscation.ObfuscationInformation;
import com.oracle.svm.enterprise.hosted.sbom.SBOM;
import com.oracle.svm.enterprise.hosted.sbom.SBOMInformation;
import com.oracle.svm.hosted.EmbeddedResourcesInfo;
import com.oracle.svm.hosted.HeapBreakdownProvider;
import com.oracle.svm.hosted.Log4ShellSupport;
import com.oracle.svm.hosted.ProgressReporter;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.oracle.svm.shared.util.VMError;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Creates the build report artifact.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
public final class BuildReporter implements EnterpriseReportFeature.ArtifactProvider {

    /**
     * Each constant's ordinal is the index passed to addSectionAt, so reordering constants changes
     * the index every section is added at.
     */
    public enum SectionPosition {
        SUMMARY,
        CODE_AREA,
        IMAGE_HEAP,
        RESOURCES,
        SBOM,
        SAMPLER_OUTPUT,
        DYNAMIC_ACCESS
    }

    /**
     * The one Report every add method and create write into; it is named "Build Report" and
     * labelled with the image name.
     */
    private final Report buildReport;

    /**
     * Fails fast with a VMError instead of returning null when no BuildReporter has been
     * registered as an image singleton.
     */
    public static BuildReporter singleton() {
        if (!ImageSingletons.contains(BuildReporter.class)) {
            throw VMError.shouldNotReachHere("Build report accessed before BuildReporter was installed during setup");
        }
        return ImageSingletons.lookup(BuildReporter.class);
    }

    /**
     * The destination paths come from the build-report options for the BUILD_REPORT emitter type;
     * create treats the first of them as the primary output.
     */
    public static List<Path> getTargetPaths() {
        return BuildReportFeature.Options.emittingPaths(BuildReportFeature.Options.EmitterType.BUILD_REPORT);
    }

    @Override
    public List<Path> getArtifactPaths() {
        return getTargetPaths();
    }

    @Override
    public void createArtifacts(BuildArtifacts artifacts) {
        create(artifacts);
    }

    public BuildReporter() {
        // The image name is read from the Name option when the reporter is constructed.
        buildReport = new Report("Build Report", SubstrateOptions.Name.getValue(), true);
    }

    public void addCodeBreakdownData(Collection<HostedMethod> methods, Map<HostedMethod, CompileQueue.CompileTask> compilations) {
        // Builds the code-area data from the hosted methods and their compile tasks.
        buildReport.addSectionAt(SectionPosition.CODE_AREA.ordinal(), new CodeAreaSection(new CodeAreaData(methods, compilations)));
    }

    public void addSBOMData(SBOM sbom, List<String> missingTypes) {
        buildReport.addSectionAt(SectionPosition.SBOM.ordinal(), new SbomSection(new SBOMData(sbom, missingTypes)));
    }

    public void addSamplerOutputData(PrefixTree tree, String profiles) {
        // Building the sampler data can fail with IOException, which is turned into an unchecked
        // VMError so callers need not handle it.
        try {
            buildReport.addSectionAt(SectionPosition.SAMPLER_OUTPUT.ordinal(), new SamplerOutputSection(new SamplerOutputData(tree, profiles)));
        } catch (IOException e) {
            throw VMError.shouldNotReachHere("Failed to generate the sampler flame graph for Build Report", e);
        }
    }

    public void addDynamicAccessData() {
        // Reads whatever the dynamic-access reporter feature has collected at the moment of the
        // call, so calls made too early miss later data.
        buildReport.addSectionAt(SectionPosition.DYNAMIC_ACCESS.ordinal(), new DynamicAccessSection(new DynamicAccessData(DynamicAccessReporterFeature.instance())));
    }

    /**
     * Adds the remaining sections and writes the report to all target paths.
     */
    public void create(BuildArtifacts artifacts) {
        buildReport.addSectionAt(SectionPosition.SUMMARY.ordinal(), new SummarySection(new SummaryData(
                        ProgressReporter.singleton(),
                        EnterpriseReportFeature.getDeserializationIncluded(),
                        ImageSingletons.contains(SBOMInformation.class) ? ImageSingletons.lookup(SBOMInformation.class) : null,
                        ImageSingletons.contains(ObfuscationInformation.class) ? ImageSingletons.lookup(ObfuscationInformation.class) : null,
                        SubstrateControlFlowIntegrity.singleton().getCFIMode(),
                        Log4ShellSupport.singleton().getUserWarning())));
        buildReport.addSectionAt(SectionPosition.IMAGE_HEAP.ordinal(), new ImageHeapSection(new ImageHeapData(HeapBreakdownProvider.singleton())));
        buildReport.addSectionAt(SectionPosition.RESOURCES.ordinal(), new ResourcesSection(new ResourcesData(EmbeddedResourcesInfo.singleton())));

        var targetPaths = getTargetPaths();
        // List.getFirst throws NoSuchElementException when no target path is configured.
        var firstTargetPath = targetPaths.getFirst();
        try {
            // The report is generated only once; any generation error is wrapped into a VMError
            // and aborts the build.
            Reporter.generate(buildReport, firstTargetPath);
        } catch (Reporter.ReportGenerationError e) {
            throw VMError.shouldNotReachHere("Failed generating build report.", e);
        }
        // Each written file is registered as a BUILD_INFO artifact so it appears among the build
        // outputs.
        artifacts.add(BuildArtifacts.ArtifactType.BUILD_INFO, firstTargetPath);

        /*
         * If there are multiple destination paths, copy the build report from the first destination
         * to the remaining destinations. This avoids generating and storing the report multiple
         * times.
         */
        var otherTargetPaths = targetPaths.subList(1, targetPaths.size());
        // With a single path the sublist is empty and nothing is copied; with three paths, the
        // report generated at the first path is copied to the second and third.
        for (Path targetPath : otherTargetPaths) {
            try {
                Path targetDirectory = targetPath.getParent();
                // getParent returns null for a bare relative file name such as "report.html",
                // which has no directory to create.
                if (targetDirectory == null) {
                    throw VMError.shouldNotReachHere("Build report path (%s) should always have a parent directory.", targetPath.toString());
                }
                // Missing parent directories are created before copying; existing ones are left as
                // they are.
                Files.createDirectories(targetDirectory);
                // A report left at a secondary path by an earlier build is replaced.
                Files.copy(firstTargetPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // A failed copy aborts the build, naming both the source path and the destination
                // path.
                throw VMError.shouldNotReachHere("Failed to copy build report from '%s' to '%s'".formatted(firstTargetPath, targetPath), e);
            }
            // A secondary path is registered as an artifact only after its copy has succeeded.
            artifacts.add(BuildArtifacts.ArtifactType.BUILD_INFO, targetPath);
        }
    }
}
