/*
 * Gathers build report data while an image is built and serializes it as a JSON object prefixed
 * with "var data=" and ending in a semicolon. One BuildReport is registered as an image singleton.
 * collectElements fills the type and method maps before compilation, and setHeapInfo replaces the
 * heap data. writeReport then emits name, buildOutput, types, methods and heap in that fixed
 * order, followed by the SBOM only when an SbomInfo singleton is registered.
 */
package com.oracle.svm.enterprise.buildreport.data;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.util.json.JsonWriter;
import com.oracle.svm.enterprise.buildreport.data.elements.MethodElement;
import com.oracle.svm.enterprise.buildreport.data.elements.TypeElement;
import com.oracle.svm.enterprise.sbom.SbomInfo;
import com.oracle.svm.enterprise.sbom.SbomWriter;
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

/**
 * Collects the data of a build report and writes it as a JavaScript assignment of the form:
 *
 * <pre>
 * var data={
 *   "name":"hello-world",
 *   "buildOutput":...,
 *   "types":[{ ... }],
 *   "methods":[{ ... }],
 *   "heap":{
 *     "total":99163800,
 *     "items":[{"name":"boolean[]","size":1296},...]
 *   },
 *   "sbom":...
 * };
 * </pre>
 *
 * The "sbom" entry is only written when SBOM information is available.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class BuildReport {

    @Fold
    public static BuildReport instance() {
        return ImageSingletons.lookup(BuildReport.class);
    }

    /**
     * Not final because setHeapInfo swaps it. It starts as a fresh HeapInfo, so writeHeap has
     * something to read even if setHeapInfo is never called.
     */
    private HeapInfo heapInfo = new HeapInfo();
    /**
     * Keyed by id so each type is written once. Output order follows HashMap iteration, not id
     * order.
     */
    private final Map<Integer, TypeElement> typesById = new HashMap<>();
    private final Map<Integer, MethodElement> methodsById = new HashMap<>();

    public HeapInfo getHeapInfo() {
        return heapInfo;
    }

    /**
     * Static and a silent no-op when no BuildReport singleton exists, so callers need not check
     * whether reports are enabled; instance() is only reached after that check.
     */
    public static void setHeapInfo(HeapInfo heapInfo) {
        if (!ImageSingletons.contains(BuildReport.class)) {
            return;
        }
        instance().heapInfo = heapInfo;
    }

    /**
     * Only reachable methods are recorded, but the declaring class of every universe method is
     * recorded, including unreachable ones. Two methods of one class yield a single type entry,
     * because the first TypeElement stored for an id is kept.
     */
    public void collectElements(Feature.BeforeCompilationAccess access) {
        var universe = ((FeatureImpl.BeforeCompilationAccessImpl) access).getUniverse();
        universe.getMethods().forEach(sm -> {
            var method = sm.getWrapped();
            if (method.isReachable()) {
                var strMethod = new MethodElement(method);
                methodsById.put(method.getId(), strMethod);
            }

            var type = method.getDeclaringClass();
            var typeId = type.getId();
            if (!typesById.containsKey(typeId)) {
                var strType = new TypeElement(type);
                typesById.put(typeId, strType);
            }
        });
    }

    /**
     * The result is a JavaScript assignment rather than plain JSON, because of the "var data="
     * prefix and trailing semicolon.
     */
    public String toJson() throws IOException {
        StringWriter writer = new StringWriter();
        JsonWriter json = new JsonWriter(writer);
        json.append("var data=");
        writeReport(json);
        json.append(";");
        return writer.toString();
    }

    /**
     * Every section except the last is followed by a separator; writeSbom may write nothing, so
     * its separator is written only when it writes the SBOM.
     */
    public void writeReport(JsonWriter json) throws IOException {
        json.appendObjectStart();
        json.appendKeyValue("name", SubstrateOptions.Name.getValue()).appendSeparator();
        writeBuildOutput(json);
        json.appendSeparator();
        writeTypes(json);
        json.appendSeparator();
        writeMethods(json);
        json.appendSeparator();
        writeHeap(json);
        // This condition must match the early return in writeSbom, otherwise the object ends with
        // a dangling separator or the sbom key directly follows heap.
        if (ImageSingletons.contains(SbomInfo.class)) {
            json.appendSeparator();
        }
        writeSbom(json);
        json.appendObjectEnd();
        // Flushing pushes any buffered output into the underlying writer before toJson reads the
        // StringWriter.
        json.flush();
    }

    private static void writeBuildOutput(JsonWriter json) throws IOException {
        json.quote("buildOutput").appendFieldSeparator();
        // Only the key is written here; the value comes entirely from the ProgressReporter's JSON
        // helper.
        ProgressReporter.singleton().jsonHelper.print(json);
    }

    private void writeTypes(JsonWriter json) throws IOException {
        json.quote("types").appendFieldSeparator().appendArrayStart();
        // Copied into a list so the index can tell the last element. Three types give two
        // separators, and an empty map gives [].
        var items = new ArrayList<>(typesById.values());
        for (int i = 0; i < items.size(); i++) {
            items.get(i).writeJson(json);
            if (i < items.size() - 1) {
                json.appendSeparator();
            }
        }
        json.appendArrayEnd();
    }

    private void writeMethods(JsonWriter json) throws IOException {
        json.quote("methods").appendFieldSeparator().appendArrayStart();
        var items = new ArrayList<>(methodsById.values());
        for (int i = 0; i < items.size(); i++) {
            items.get(i).writeJson(json);
            if (i < items.size() - 1) {
                json.appendSeparator();
            }
        }
        json.appendArrayEnd();
    }

    private void writeHeap(JsonWriter json) throws IOException {
        json.quote("heap").appendFieldSeparator().appendObjectStart();
        json.appendKeyValue("total", heapInfo.getTotalSize()).appendSeparator();
        writeHeapItems(json);
        json.appendObjectEnd();
    }

    private void writeHeapItems(JsonWriter json) throws IOException {
        json.quote("items").appendFieldSeparator().appendArrayStart();
        var items = heapInfo.getItems();
        for (int i = 0; i < items.size(); i++) {
            json.appendObjectStart();
            // Each heap item is a key/value pair, written with the key as "name" and the value as
            // "size".
            json.appendKeyValue("name", items.get(i).getKey()).appendSeparator();
            json.appendKeyValue("size", items.get(i).getValue());
            json.appendObjectEnd();
            if (i < items.size() - 1) {
                json.appendSeparator();
            }
        }
        json.appendArrayEnd();
    }

    private static void writeSbom(JsonWriter json) throws IOException {
        if (!ImageSingletons.contains(SbomInfo.class)) {
            return;
        }
        var sbomInfo = ImageSingletons.lookup(SbomInfo.class);
        var writer = new SbomWriter();
        // The SBOM is serialized separately into a string and appended verbatim, so that string
        // must already be a complete JSON value.
        var json2 = writer.write(sbomInfo.getSbom());
        json.quote("sbom").appendFieldSeparator();
        json.append(json2);
    }
}
