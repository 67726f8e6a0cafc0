/*
 * Collects the data shown in the build report and serializes it to JSON. The builder's single
 * instance is reached through instance(), which is folded to a constant at build time.
 * collectMethods runs before compilation and records reachable methods and their declaring types
 * by analysis id. collectHeap runs before the image is written and sizes the heap by category.
 * dumpJson later writes name, build output, types, methods, heap and an optional SBOM into one
 * object, with array order following HashMap iteration and therefore unspecified.
 */
package com.oracle.svm.enterprise.diagnostics.data;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.SubstrateOptions;
import jdk.graal.compiler.util.json.JsonWriter;
import com.oracle.svm.enterprise.diagnostics.data.elements.MethodInfo;
import com.oracle.svm.enterprise.diagnostics.data.elements.TypeInfo;
import com.oracle.svm.enterprise.hosted.sbom.SBOMInformation;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.ProgressReporter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jdk.graal.compiler.api.replacements.Fold;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

@Platforms(Platform.HOSTED_ONLY.class)
public final class BuildReportData {
    /**
     * Keyed by analysis id, so each type or method appears at most once in the output.
     */
    private final Map<Integer, TypeInfo> typeInfos;
    private final Map<Integer, MethodInfo> methodInfos;
    private final HeapBreakdown heapBreakdown;

    /**
     * InstanceFoldPlugin replaces calls to this method with a constant reference to the registered
     * singleton.
     */
    @Fold
    public static BuildReportData instance() {
        return ImageSingletons.lookup(BuildReportData.class);
    }

    public BuildReportData() {
        typeInfos = new HashMap<>();
        methodInfos = new HashMap<>();
        heapBreakdown = new HeapBreakdown();
    }

    public void collectMethods(Feature.BeforeCompilationAccess access) {
        FeatureImpl.BeforeCompilationAccessImpl accessImpl = (FeatureImpl.BeforeCompilationAccessImpl) access;
        // A declaring type is recorded even when none of its methods is reachable, because the
        // type check sits outside the reachability test. The first TypeInfo stored for an id is
        // kept.
        accessImpl.getUniverse().getMethods().forEach(method -> {
            AnalysisMethod analysisMethod = method.getWrapped();
            if (analysisMethod.isReachable()) {
                MethodInfo data = new MethodInfo(analysisMethod);
                methodInfos.put(analysisMethod.getId(), data);
            }

            AnalysisType type = analysisMethod.getDeclaringClass();
            int typeId = type.getId();
            if (!typeInfos.containsKey(typeId)) {
                typeInfos.put(typeId, new TypeInfo(type));
            }
        });
    }

    public void collectHeap(Feature.BeforeImageWriteAccess access) {
        FeatureImpl.BeforeImageWriteAccessImpl accessImpl = (FeatureImpl.BeforeImageWriteAccessImpl) access;
        // Must run before dumpJson, otherwise the heap section reports a total of 0 and an empty
        // item list.
        heapBreakdown.calculateBreakdown(accessImpl.getHostedMetaAccess(), accessImpl.getImage().getHeap().getObjects());
    }

    /**
     * The result is a JavaScript statement rather than pure JSON, for example var
     * data={"name":...}; so the HTML page can embed it inside a script element.
     */
    public String dumpJson() throws IOException {
        StringWriter writer = new StringWriter();
        JsonWriter json = new JsonWriter(writer);
        json.append("var data=");
        writeJson(json);
        json.append(";");
        return writer.toString();
    }

    /**
     * Each section writes its own key. Separators go only between sections, so no comma appears
     * before the closing brace.
     */
    public void writeJson(JsonWriter json) throws IOException {
        json.appendObjectStart();

        json.appendKeyValue("name", SubstrateOptions.Name.getValue()).appendSeparator();

        writeBuildOutput(json);
        json.appendSeparator();

        writeTypes(json);
        json.appendSeparator();

        writeMethods(json);
        json.appendSeparator();

        writeHeap(json);
        // The separator comes before the SBOM only when writeSbom writes it.
        if (ImageSingletons.contains(SBOMInformation.class)) {
            json.appendSeparator();
        }

        writeSbom(json);

        json.appendObjectEnd();
        json.flush();
    }

    private static void writeBuildOutput(JsonWriter json) throws IOException {
        // Everything after the key is written by ProgressReporter's JSON helper.
        json.quote("buildOutput").appendFieldSeparator();
        ProgressReporter.singleton().jsonHelper.print(json);
    }

    private void writeTypes(JsonWriter json) throws IOException {
        json.quote("types").appendFieldSeparator().appendArrayStart();
        var values = new ArrayList<>(typeInfos.values());
        // A separator follows every element except the last, so an empty map yields [].
        for (int i = 0; i < values.size(); i++) {
            values.get(i).writeJson(json);
            if (i < values.size() - 1) {
                json.appendSeparator();
            }
        }
        json.appendArrayEnd();
    }

    private void writeMethods(JsonWriter json) throws IOException {
        json.quote("methods").appendFieldSeparator().appendArrayStart();
        var values = new ArrayList<>(methodInfos.values());
        for (int i = 0; i < values.size(); i++) {
            values.get(i).writeJson(json);
            if (i < values.size() - 1) {
                json.appendSeparator();
            }
        }
        json.appendArrayEnd();
    }

    private void writeHeap(JsonWriter json) throws IOException {
        json.quote("heap").appendFieldSeparator().appendObjectStart();
        // total is the sum of all item sizes as computed by HeapBreakdown.
        json.appendKeyValue("total", heapBreakdown.totalSize()).appendSeparator();
        writeHeapItems(json);
        json.appendObjectEnd();
    }

    private void writeHeapItems(JsonWriter json) throws IOException {
        json.quote("items").appendFieldSeparator().appendArrayStart();
        var entries = heapBreakdown.entries();
        for (int i = 0; i < entries.size(); i++) {
            json.appendObjectStart();
            // Item names come from the heap breakdown, which was built with HeapLinkStrategy, so
            // they may contain HTML anchors.
            json.appendKeyValue("name", entries.get(i).getKey()).appendSeparator();
            json.appendKeyValue("size", entries.get(i).getValue());
            json.appendObjectEnd();
            if (i < entries.size() - 1) {
                json.appendSeparator();
            }
        }
        json.appendArrayEnd();
    }

    private static void writeSbom(JsonWriter json) throws IOException {
        if (!ImageSingletons.contains(SBOMInformation.class)) {
            return; // Skip writing SBOM if not present
        }
        // The rendered SBOM is appended unquoted and becomes the value directly, so it must
        // already be valid JSON text for the data to parse.
        final String sbom = ImageSingletons.lookup(SBOMInformation.class).getSBOM().render();
        json.quote("sbom").appendFieldSeparator();
        json.append(sbom);
    }
}
