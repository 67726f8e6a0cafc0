package com.oracle.svm.enterprise.buildreport;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.oracle.svm.enterprise.hosted.cai.PrefixTree;
import com.oracle.svm.enterprise.sbom.ArtifactVersion;
import com.oracle.svm.enterprise.sbom.SbomComponent;
import com.oracle.svm.enterprise.sbom.SbomDocument;
import com.oracle.svm.hosted.code.CompileQueue;
import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.graal.compiler.util.json.JsonBuilder;
import jdk.graal.compiler.util.json.JsonWriter;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * What the build report shows, gathered while the image is built: the code size of each compiled
 * method, the components of the SBOM and the calling contexts that context-aware inlining found
 * hot. {@link #dump()} hands it to the report page as a call of the page's {@code loadReportData}.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class ReportData {

    private record CompiledMethod(String name, int codeSize) {
    }

    private record Component(String group, String name, String version) {
    }

    private final List<CompiledMethod> compiledMethods = new ArrayList<>();
    private final List<Component> components = new ArrayList<>();
    private String usedProfiles;
    private int contextEntryPoints;
    private long contextSampleCount;

    public void addCompilations(Collection<HostedMethod> methods, Map<HostedMethod, CompileQueue.CompileTask> compilations) {
        for (HostedMethod method : methods) {
            CompileQueue.CompileTask task = compilations.get(method);
            if (task != null && task.result != null) {
                compiledMethods.add(new CompiledMethod(method.format("%H.%n(%p)"), task.result.getTargetCodeSize()));
            }
        }
        // Largest methods first, as the page lists them.
        compiledMethods.sort(Comparator.comparingInt(CompiledMethod::codeSize).reversed().thenComparing(CompiledMethod::name));
    }

    public void addSbomResult(SbomDocument sbom) {
        for (SbomComponent component : sbom.getComponents()) {
            ArtifactVersion primary = component.getPrimaryArtifact();
            components.add(new Component(component.getGroup(), component.getName(), primary == null ? null : primary.getVersion()));
        }
    }

    public void addCallPrefixes(PrefixTree tree, String profiles) {
        this.usedProfiles = profiles;
        this.contextEntryPoints = tree.entryPoints().size();
        this.contextSampleCount = tree.getTotalTreeCount();
    }

    public String dump() throws IOException {
        StringWriter json = new StringWriter();
        try (JsonWriter writer = new JsonWriter(json); JsonBuilder.ObjectBuilder report = writer.objectBuilder()) {
            try (JsonBuilder.ArrayBuilder methods = report.append("methods").array()) {
                for (CompiledMethod method : compiledMethods) {
                    try (JsonBuilder.ObjectBuilder entry = methods.nextEntry().object()) {
                        entry.append("name", method.name()).append("codeSize", method.codeSize());
                    }
                }
            }
            try (JsonBuilder.ArrayBuilder sbom = report.append("sbom").array()) {
                for (Component component : components) {
                    try (JsonBuilder.ObjectBuilder entry = sbom.nextEntry().object()) {
                        entry.append("group", component.group()).append("name", component.name()).append("version", component.version());
                    }
                }
            }
            if (usedProfiles != null) {
                try (JsonBuilder.ObjectBuilder contexts = report.append("callContexts").object()) {
                    contexts.append("profiles", usedProfiles).append("entryPoints", contextEntryPoints).append("samples", contextSampleCount);
                }
            }
        }
        return "loadReportData(" + json + ");";
    }
}
