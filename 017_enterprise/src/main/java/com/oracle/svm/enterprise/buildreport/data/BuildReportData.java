/*
 * Gathers data about the image build and serializes it as one JSON object for the build report
 * page. During the before-compilation phase, collectElements fills two maps of type and method
 * elements, and generateFlameGraph may store a rendered flame graph. writeJson, directly or
 * through toJavaScript, then emits the name, a timestamp, build output, security facts, types,
 * methods and heap, plus an SBOM and the flame graph when present. Heap and security figures are
 * read only at write time, through two small source interfaces whose defaults query image
 * singletons. The heap source can be swapped through setHeapSource.
 */
package com.oracle.svm.enterprise.buildreport.data;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.core.util.json.JsonWriter;
import com.oracle.svm.enterprise.buildreport.BuildReport.ReportPaths;
import com.oracle.svm.enterprise.buildreport.data.elements.MethodElement;
import com.oracle.svm.enterprise.buildreport.data.elements.TypeElement;
import com.oracle.svm.enterprise.buildreport.flamegraph.FlameGraphRenderer;
import com.oracle.svm.enterprise.hosted.BuildReportFeature;
import com.oracle.svm.enterprise.hosted.BuildReportFeature.SbomInfo;
import com.oracle.svm.enterprise.hosted.pgo.PgoFeatureSupport;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.sbom.SbomProvider;
import com.oracle.svm.enterprise.sbom.SbomSerializer;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.HeapBreakdownProvider;
import com.oracle.svm.hosted.HeapBreakdownProvider.HeapBreakdownEntry;
import com.oracle.svm.hosted.Log4ShellFeature;
import com.oracle.svm.hosted.ProgressReporter;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import jdk.graal.compiler.api.replacements.Fold;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Data for all elements in the build report's HTML page.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class BuildReportData {
    /**
     * Keyed by analysis type id, so each declaring type is stored once however many of its methods
     * are seen. Output order is the HashMap's iteration order, not the order of discovery.
     */
    private final Map<Integer, TypeElement> typeElements = new HashMap<>();
    /**
     * Keyed by analysis method id and filled only with reachable methods.
     */
    private final Map<Integer, MethodElement> methodElements = new HashMap<>();
    /**
     * Each answer is read when writeSecurityReport runs, not when this object is created. A
     * missing singleton yields null for the SBOM statistics and for the warning.
     */
    private final SecurityReportSource securityReportSource = new SecurityReportSource() {
        @Override
        public boolean isDeserializationEnabled() {
            return BuildReportFeature.getDeserializationIncluded();
        }

        @Override
        public SbomInfo getSbomStatistics() {
            return ImageSingletons.contains(SbomInfo.class) ? ImageSingletons.lookup(SbomInfo.class) : null;
        }

        @Override
        public boolean isControlFlowIntegrityEnabled() {
            return SubstrateControlFlowIntegrity.enabled();
        }

        @Override
        public String getLog4Warning() {
            return ImageSingletons.contains(Log4ShellFeature.class) ? ImageSingletons.lookup(Log4ShellFeature.class).getUserWarning() : null;
        }
    };
    /**
     * Not final because setHeapSource may replace it. The default reads the heap breakdown
     * provider at write time.
     */
    private HeapSource heapSource = new HeapSource() {
        @Override
        public long getTotalHeapSize() {
            return HeapBreakdownProvider.singleton().getTotalHeapSize();
        }

        @Override
        public List<HeapBreakdownEntry> getBreakdownEntries() {
            return HeapBreakdownProvider.singleton().getSortedBreakdownEntries();
        }
    };
    private String flameGraphData;

    @Fold
    public static BuildReportData instance() {
        // Only valid once a BuildReportData has been registered in ImageSingletons; the lookup
        // fails otherwise.
        return ImageSingletons.lookup(BuildReportData.class);
    }

    /**
     * Does nothing when no report instance is registered, so callers need not check first whether
     * the report is enabled.
     */
    public static void setHeapSource(HeapSource value) {
        if (!ImageSingletons.contains(BuildReportData.class)) {
            return;
        }
        instance().heapSource = value;
    }

    /**
     * Collects the reachable methods and the declaring types of all methods in the universe.
     */
    public void collectElements(Feature.BeforeCompilationAccess access) {
        // The cast assumes the hosted implementation of the access object; any other
        // implementation throws ClassCastException.
        FeatureImpl.BeforeCompilationAccessImpl accessImpl = (FeatureImpl.BeforeCompilationAccessImpl) access;
        accessImpl.getUniverse().getMethods().forEach(method -> {
            AnalysisMethod analysisMethod = method.getWrapped();
            // Unreachable methods get no element, yet their declaring type is still recorded
            // below. The types array can therefore include types that have no methods in the
            // methods array.
            if (analysisMethod.isReachable()) {
                MethodElement methodElement = new MethodElement(analysisMethod);
                methodElements.put(analysisMethod.getId(), methodElement);
            }
            AnalysisType analysisType = analysisMethod.getDeclaringClass();
            int typeId = analysisType.getId();
            // Keeps the first TypeElement created for an id, so repeated methods of one class
            // don't replace it.
            if (!typeElements.containsKey(typeId)) {
                typeElements.put(typeId, new TypeElement(analysisType));
            }
        });
    }

    /**
     * Must run before writeJson for samplerOutput to appear, since writeJson checks
     * flameGraphData. It needs a PgoFeatureSupport singleton, and the lookup fails without one.
     */
    public void generateFlameGraph() {
        try {
            PgoFeatureSupport pgoSupport = ImageSingletons.lookup(PgoFeatureSupport.class);
            List<Path> profileFiles = PGOFeature.getProfileFiles();
            StringJoiner joinedProfilePaths = new StringJoiner(", ");
            // A null profile list leaves the joiner empty, so the renderer receives "". Two files
            // are rendered as "a.iprof, b.iprof" after each path is made relative.
            if (profileFiles != null) {
                for (Path file : profileFiles) {
                    joinedProfilePaths.add(ReportPaths.relativize(file).toString());
                }
            }
            flameGraphData = FlameGraphRenderer.render(pgoSupport, joinedProfilePaths.toString());
        } catch (IOException | IllegalStateException e) {
            // Rendering failures from I/O or illegal state abort the build instead of producing a
            // report without the graph.
            throw VMError.shouldNotReachHere("Failed to generate flame graph for build report", e);
        }
    }

    /**
     * Wraps the JSON in a script assignment, e.g. var data={"name":...};, so the HTML page can
     * load it as a global variable.
     */
    public String toJavaScript() throws IOException {
        StringWriter out = new StringWriter();
        JsonWriter w = new JsonWriter(out);
        w.append("var data=");
        writeJson(w);
        w.append(";");
        return out.toString();
    }

    public void writeJson(JsonWriter w) throws IOException {
        w.appendObjectStart();
        w.appendKeyValue("name", SubstrateOptions.Name.getValue()).appendSeparator();
        // Uses the build machine's current time and default time zone, with a 24-hour clock.
        String formattedDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        w.appendKeyValue("datetime", formattedDate).appendSeparator();
        writeBuildOutput(w);
        // Every writer called between separators must emit exactly one key and its value.
        // writeSbom and writeSamplerOutput may emit nothing, so their preceding separators are
        // written only when an entry follows.
        w.appendSeparator();
        writeSecurityReport(w);
        w.appendSeparator();
        writeTypes(w);
        w.appendSeparator();
        writeMethods(w);
        w.appendSeparator();
        writeHeap(w);
        if (ImageSingletons.contains(SbomProvider.class)) {
            w.appendSeparator();
        }
        writeSbom(w);
        if (flameGraphData != null) {
            w.appendSeparator();
        }
        writeSamplerOutput(w);
        w.appendObjectEnd();
        w.flush();
    }

    private static void writeBuildOutput(JsonWriter w) throws IOException {
        // The value is whatever the progress reporter's JSON helper prints. Together with the key
        // it forms the single entry that the following separator expects.
        w.quote("buildOutput").appendFieldSeparator();
        ProgressReporter.singleton().jsonHelper.print(w);
    }

    private void writeSecurityReport(JsonWriter w) throws IOException {
        // Nested object, so its inner separators are independent of the outer ones in writeJson.
        w.quote("securityReport").appendFieldSeparator().appendObjectStart();
        w.appendKeyValue("deserialization", securityReportSource.isDeserializationEnabled()).appendSeparator();
        SbomInfo sbomInfo = securityReportSource.getSbomStatistics();
        // When present, sbomStatistics is followed by its own separator, because
        // controlFlowIntegrity always comes next. With no statistics, the object goes straight
        // from deserialization to controlFlowIntegrity.
        if (sbomInfo != null) {
            w.quote("sbomStatistics").appendFieldSeparator().appendObjectStart();
            w.appendKeyValue("numberOfComponents", sbomInfo.componentCount()).appendSeparator();
            w.appendKeyValue("embeddedByteSize", sbomInfo.sizeInBytes());
            w.appendObjectEnd();
            w.appendSeparator();
        }
        w.appendKeyValue("controlFlowIntegrity", securityReportSource.isControlFlowIntegrityEnabled()).appendSeparator();
        // Last entry of the object, so no separator follows it. The value may be null when the
        // warning singleton is absent.
        w.appendKeyValue("log4Warning", securityReportSource.getLog4Warning());
        w.appendObjectEnd();
    }

    private void writeTypes(JsonWriter w) throws IOException {
        w.quote("types").appendFieldSeparator().appendArrayStart();
        // Copying into a list lets the index show which element is last, so no trailing separator
        // is written. An empty map yields [].
        List<TypeElement> typeList = new ArrayList<>(typeElements.values());
        for (int i = 0; i < typeList.size(); i++) {
            TypeElement typeElement = typeList.get(i);
            typeElement.write(w);
            if (i < typeList.size() - 1) {
                w.appendSeparator();
            }
        }
        w.appendArrayEnd();
    }

    private void writeMethods(JsonWriter w) throws IOException {
        w.quote("methods").appendFieldSeparator().appendArrayStart();
        // Same pattern as writeTypes: the copy gives an index, so the separator is skipped after
        // the last element, and an empty map gives [].
        List<MethodElement> methodList = new ArrayList<>(methodElements.values());
        for (int i = 0; i < methodList.size(); i++) {
            MethodElement methodElement = methodList.get(i);
            methodElement.write(w);
            if (i < methodList.size() - 1) {
                w.appendSeparator();
            }
        }
        w.appendArrayEnd();
    }

    private void writeHeap(JsonWriter w) throws IOException {
        w.quote("heap").appendFieldSeparator().appendObjectStart();
        // Total first, then items. The separator sits between them, and items is the object's last
        // entry.
        w.appendKeyValue("total", heapSource.getTotalHeapSize()).appendSeparator();
        writeHeapItems(w);
        w.appendObjectEnd();
    }

    private void writeHeapItems(JsonWriter w) throws IOException {
        w.quote("items").appendFieldSeparator().appendArrayStart();
        // Labels rendered with this strategy turn documentation links into HTML anchors, so the
        // name field may contain markup.
        DocLinkStrategy docLinkStrategy = new DocLinkStrategy();
        Iterator<HeapBreakdownEntry> iterator = heapSource.getBreakdownEntries().iterator();
        while (iterator.hasNext()) {
            HeapBreakdownEntry entry = iterator.next();

            w.appendObjectStart();
            w.appendKeyValue("name", entry.getLabel().renderToString(docLinkStrategy)).appendSeparator();
            w.appendKeyValue("count", entry.getCount()).appendSeparator();
            w.appendKeyValue("size", entry.getByteSize());
            w.appendObjectEnd();

            // Separator only while more entries remain, e.g. three entries give two separators.
            if (iterator.hasNext()) {
                w.appendSeparator();
            }
        }
        w.appendArrayEnd();
    }

    /**
     * Its guard matches the one in writeJson that writes the preceding separator. Both must test
     * the same singleton or the JSON breaks.
     */
    private static void writeSbom(JsonWriter w) throws IOException {
        if (!ImageSingletons.contains(SbomProvider.class)) {
            return;
        }
        SbomProvider sbomProvider = ImageSingletons.lookup(SbomProvider.class);
        String sbomString = new SbomSerializer().serialize(sbomProvider.getSbom());
        w.quote("sbom").appendFieldSeparator();
        // Appended raw, not quoted, so the serializer's output has to be valid JSON text on its
        // own.
        w.append(sbomString);
    }

    /**
     * Adds the flame graph to the report, Base64-encoded.
     */
    private void writeSamplerOutput(JsonWriter w) throws IOException {
        if (flameGraphData == null) {
            return;
        }
        // getBytes uses the platform default charset. Base64 output contains only letters, digits,
        // '+', '/' and '=', so the value needs no JSON escaping.
        w.appendKeyValue("samplerOutput", Base64.getEncoder().encodeToString(flameGraphData.getBytes()));
    }

    /**
     * Renders links as HTML anchors that open in a new tab.
     */
    private static final class DocLinkStrategy implements ProgressReporter.LinkStrategy {
        /**
         * First placeholder is the URL, second the visible text. asDocLink fills it with the doc
         * base address plus the relative path.
         */
        static final String LINK_FORMAT = "<a href=\"%s\" target=\"_blank\">%s</a>";

        @Override
        public void link(ProgressReporter.AbstractPrinter<?> printer, String text, String url) {
            // Writes the anchor piecewise through the printer rather than through LINK_FORMAT,
            // with the same attributes.
            printer.a("<a href=\"" + url + "\" target=\"_blank\">").a(text).a("</a>");
        }

        @Override
        public String asDocLink(String text, String docRelativePath) {
            return String.format(LINK_FORMAT, "https://github.com/oracle/graal/blob/master/docs/reference-manual/native-image/BuildOutput.md" + docRelativePath, text);
        }
    }

    /**
     * Supplies the heap section. The default queries the heap breakdown provider, and
     * setHeapSource can install another source.
     */
    public interface HeapSource {
        List<HeapBreakdownEntry> getBreakdownEntries();

        long getTotalHeapSize();
    }

    /**
     * Supplies the security section, one getter per entry. getSbomStatistics and getLog4Warning
     * may return null when their singletons are absent.
     */
    public interface SecurityReportSource {

        boolean isDeserializationEnabled();

        SbomInfo getSbomStatistics();

        boolean isControlFlowIntegrityEnabled();

        String getLog4Warning();

    }
}
