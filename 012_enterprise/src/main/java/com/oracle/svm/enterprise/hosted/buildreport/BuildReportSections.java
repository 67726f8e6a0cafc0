/*
 * Builds one build report out of sections and writes it to every requested output path. During
 * compilation, callers add the code area, SBOM, sampler and dynamic-access sections as their data
 * becomes available. writeReports then adds the summary, image heap and resources sections. It
 * generates the report once at the first path and copies that file to each further path,
 * registering every file as a build-info artifact. Each section is added at the index given by its
 * SectionKind ordinal rather than in call order.
 */
package com.oracle.svm.enterprise.hosted.buildreport;

import com.oracle.graal.reporter.Report;
import com.oracle.graal.reporter.Reporter;
import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.DynamicAccessSupport;
import com.oracle.svm.enterprise.hosted.buildreport.data.BuildReportTables;
import com.oracle.svm.enterprise.hosted.buildreport.data.CodeAreaData;
import com.oracle.svm.enterprise.hosted.buildreport.data.DynamicAccessData;
import com.oracle.svm.enterprise.hosted.buildreport.data.ImageHeapData;
import com.oracle.svm.enterprise.hosted.buildreport.data.ResourcesData;
import com.oracle.svm.enterprise.hosted.buildreport.data.SamplerData;
import com.oracle.svm.enterprise.hosted.buildreport.data.SbomTableReport;
import com.oracle.svm.enterprise.hosted.buildreport.section.CodeAreaSection;
import com.oracle.svm.enterprise.hosted.buildreport.section.DynamicAccessSection;
import com.oracle.svm.enterprise.hosted.buildreport.section.ImageHeapSection;
import com.oracle.svm.enterprise.hosted.buildreport.section.ResourcesSection;
import com.oracle.svm.enterprise.hosted.buildreport.section.SamplerSection;
import com.oracle.svm.enterprise.hosted.buildreport.section.SbomSection;
import com.oracle.svm.enterprise.hosted.buildreport.section.SummarySection;
import com.oracle.svm.enterprise.hosted.BuildSummaryFeature;
import com.oracle.svm.enterprise.hosted.obfuscation.MappingSupplier;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree;
import com.oracle.svm.enterprise.hosted.sbom.SbomDocument;
import com.oracle.svm.enterprise.hosted.sbom.SbomInfo;
import com.oracle.svm.hosted.EmbeddedResourcesInfo;
import com.oracle.svm.hosted.HeapBreakdownProvider;
import com.oracle.svm.hosted.Log4ShellFeature;
import com.oracle.svm.hosted.ProgressReporter;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.graalvm.nativeimage.ImageSingletons;

public final class BuildReportSections {
    /**
     * The ordinals serve as the section indices passed to addSectionAt, so reordering or inserting
     * constants changes the slot each section is placed in.
     */
    public enum SectionKind {
        SUMMARY,
        CODE_AREA,
        IMAGE_HEAP,
        RESOURCES,
        SBOM,
        SAMPLER_OUTPUT,
        DYNAMIC_ACCESS
    }

    /**
     * This single report is shared by all add methods. writeReports generates from whatever
     * sections have been added by the time it is called, so it must come last.
     */
    private final Report report;

    /**
     * Returns the resolved output paths for the build-report kind, in the order they were
     * requested, with duplicates removed.
     */
    public static List<Path> getBuildReportPaths() {
        return BuildReportSupport.BuildReportOptions.getOutputPaths(BuildReportSupport.BuildReportOptions.BuildReportKind.BUILD_REPORT);
    }

    public BuildReportSections() {
        // The image name is read here, when the sections object is constructed, not when the
        // report is written.
        this.report = new Report("Build Report", SubstrateOptions.Name.getValue(), true);
    }

    public void addCodeAreaSection(Collection<HostedMethod> methods, Map<HostedMethod, CompileQueue.CompileTask> compilations) {
        CodeAreaData data = new CodeAreaData(methods, compilations);
        report.addSectionAt(SectionKind.CODE_AREA.ordinal(), new CodeAreaSection(data));
    }

    public void addSbomSection(SbomDocument document, List<String> entries) {
        SbomTableReport sbomTableReport = new SbomTableReport(document, entries);
        report.addSectionAt(SectionKind.SBOM.ordinal(), new SbomSection(sbomTableReport));
    }

    public void addSamplerSection(PrefixTree root, String profilePathNames) {
        try {
            // Building SamplerData can fail with IOException while producing the flame graph; that
            // failure is turned into a fatal VM error instead of being passed on to the caller.
            report.addSectionAt(SectionKind.SAMPLER_OUTPUT.ordinal(), new SamplerSection(new SamplerData(root, profilePathNames)));
        } catch (IOException e) {
            throw VMError.shouldNotReachHere("Failed to generate the sampler flame graph for Build Report", e);
        }
    }

    public void addDynamicAccessSection() {
        report.addSectionAt(SectionKind.DYNAMIC_ACCESS.ordinal(), new DynamicAccessSection(new DynamicAccessData(DynamicAccessSupport.getCollectedAccesses())));
    }

    public void writeReports(BuildArtifacts artifacts) {
        // Each optional singleton (SBOM info, mapping supplier, Log4Shell feature) is passed as
        // null when it is not registered, so the summary tables get null for whatever is absent.
        report.addSectionAt(SectionKind.SUMMARY.ordinal(), new SummarySection(new BuildReportTables(ProgressReporter.singleton(), BuildSummaryFeature.isDeserializationReachable(),
                ImageSingletons.contains(SbomInfo.class) ? ImageSingletons.lookup(SbomInfo.class) : null,
                ImageSingletons.contains(MappingSupplier.class) ? ImageSingletons.lookup(MappingSupplier.class) : null,
                SubstrateControlFlowIntegrity.singleton().getCFIMode(),
                ImageSingletons.contains(Log4ShellFeature.class) ? ImageSingletons.lookup(Log4ShellFeature.class).getUserWarning() : null)));

        report.addSectionAt(SectionKind.IMAGE_HEAP.ordinal(), new ImageHeapSection(new ImageHeapData(HeapBreakdownProvider.singleton())));
        report.addSectionAt(SectionKind.RESOURCES.ordinal(), new ResourcesSection(new ResourcesData(EmbeddedResourcesInfo.singleton())));

        List<Path> paths = getBuildReportPaths();
        // getFirst throws on an empty list. The owning feature is only configured when a
        // build-report request exists, and that same request yields at least one path.
        Path first = paths.getFirst();
        try {
            // The report is generated only once; every extra path receives a byte copy of this
            // file instead of a second generation.
            Reporter.generate(report, first);
        } catch (Reporter.ReportGenerationError e) {
            throw VMError.shouldNotReachHere("Failed generating build report.", e);
        }
        artifacts.add(BuildArtifacts.ArtifactType.BUILD_INFO, first);

        // Every further requested path gets a copy of the first generated report
        for (Path secondary : paths.subList(1, paths.size())) {
            try {
                // Creating the parent directories lets a requested path point into a folder that
                // does not exist yet. A path without a parent is treated as an internal error.
                Path parent = secondary.getParent();
                if (parent == null) {
                    throw VMError.shouldNotReachHere("Build report path (%s) should always have a parent directory.", secondary.toString());
                }

                Files.createDirectories(parent);
                // REPLACE_EXISTING is needed because only explicit file paths are checked for
                // existence during validation. A directory-form path can still resolve to a
                // default-named file that is already there.
                Files.copy(first, secondary, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw VMError.shouldNotReachHere("Failed to copy build report from '%s' to '%s'".formatted(first, secondary), e);
            }
            artifacts.add(BuildArtifacts.ArtifactType.BUILD_INFO, secondary);
        }
    }
}
