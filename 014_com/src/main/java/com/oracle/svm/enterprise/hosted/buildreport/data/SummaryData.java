/*
 * Builds the data objects behind the report's summary tab: an environment table, an
 * analysis-results table, a stacked bar chart of image size, a security table and a resource-usage
 * table. Each public getter stands alone and changes no state, so they can be called in any order.
 * Most of them read their numbers on demand from the reporter's JSON metrics through
 * getJsonMetricValue, casting each boxed value to the primitive type it expects. The security
 * table instead uses state fixed in the constructor. Two static helpers build the documentation
 * links, and cells that hold those anchor elements are raw cells.
 */
package com.oracle.svm.enterprise.hosted.buildreport.data;

import static com.oracle.svm.core.SubstrateControlFlowIntegrity.useSoftwareCFI;
import static com.oracle.svm.core.util.ByteFormattingUtil.bytesToHuman;

import com.oracle.graal.reporter.data.HorizontalStackedBarChartData;
import com.oracle.graal.reporter.data.HorizontalStackedBarChartData.BarData;
import com.oracle.graal.reporter.data.TableData;
import com.oracle.graal.reporter.data.TableData.AccordionRowData;
import com.oracle.graal.reporter.data.TableData.BadgesCellData;
import com.oracle.graal.reporter.data.TableData.HeaderRowData;
import com.oracle.graal.reporter.data.TableData.LinksCellData;
import com.oracle.graal.reporter.data.TableData.RawCellData;
import com.oracle.graal.reporter.data.TableData.RowData;
import com.oracle.graal.reporter.data.TableData.TextCellData;
import com.oracle.graal.reporter.data.TableData.TextHeaderCellData;
import com.oracle.graal.reporter.data.TableData.TitleHeaderCellData;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.core.SubstrateControlFlowIntegrity.CFIOptions;
import com.oracle.svm.enterprise.hosted.buildreport.BuildReporter;
import com.oracle.svm.enterprise.hosted.obfuscation.ObfuscationInformation;
import com.oracle.svm.enterprise.hosted.obfuscation.ObfuscationInformation.SummaryEntry;
import com.oracle.svm.enterprise.hosted.sbom.SBOMInformation;
import com.oracle.svm.hosted.ProgressReporter;
import com.oracle.svm.hosted.ProgressReporterJsonHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import jdk.graal.compiler.util.json.JsonWriter;

/**
 * Reads build output metrics to populate the summary tab in the HTML report.
 */
public final class SummaryData {

    /**
     * Source of every metric read by the table and chart getters; getSecurityReportData does not
     * use it.
     */
    private final ProgressReporter reporter;
    /**
     * Chooses between "includes" and "does not include" in the first row of the security table.
     */
    private final boolean isDeserializationEnabled;
    /**
     * When null, the security table shows a hint to enable SBOM instead of the SBOM summary.
     */
    private final SBOMInformation sbomInformation;
    /**
     * When null, the security table shows a one-line hint in place of the expandable summary.
     */
    private final ObfuscationInformation obfuscationInformation;
    /**
     * Consulted only when SubstrateControlFlowIntegrity.enabled() is true; the HW value is checked
     * before the software CFI check.
     */
    private final CFIOptions cfiMode;
    /**
     * Optional text; a security row is added for it only when it is non-null.
     */
    private final String log4JUserWarning;

    /**
     * Appends a fragment anchor such as "#glossary-gc" to the fixed documentation page address, so
     * every link in the tab points into the same page.
     */
    private static String docLink(String anchor) {
        return "https://www.graalvm.org/latest/reference-manual/native-image/overview/BuildOutput/" + anchor;
    }

    /**
     * Returns an HTML anchor that opens in a new browsing context; because it is markup, callers
     * must place it in a RawCellData rather than a TextCellData.
     */
    private static String docLinkAnchorElement(String anchor, String name) {
        return "<a href=\"%s\" target=\"_blank\">%s</a>".formatted(docLink(anchor), name);
    }

    public SummaryData(ProgressReporter reporter,
                    boolean isDeserializationEnabled,
                    SBOMInformation sbomInformation,
                    ObfuscationInformation obfuscationInformation,
                    CFIOptions cfiMode,
                    String log4JUserWarning) {
        this.reporter = reporter;
        this.isDeserializationEnabled = isDeserializationEnabled;
        this.sbomInformation = sbomInformation;
        this.obfuscationInformation = obfuscationInformation;
        this.cfiMode = cfiMode;
        this.log4JUserWarning = log4JUserWarning;
    }

    /**
     * Serializes the whole metrics set through the ProgressReporter singleton, not through the
     * reporter field, into an in-memory string for the download button of the environment table.
     */
    private static String getBuildOutputJson() throws IOException {
        StringWriter writer = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(writer);
        ProgressReporter.singleton().jsonHelper.print(jsonWriter);
        return writer.toString();
    }

    /**
     * Five label/value rows, each label linking to its glossary entry; the JSON download is
     * attached to this table only.
     */
    public TableData getEnvironmentTableData() {
        HeaderRowData titleRow = new HeaderRowData(
                        List.of(new TitleHeaderCellData("Environment", 2)));

        // The version is shown as a badge; toString() is called on the metric value directly, so
        // the metric must be present.
        RowData javaVersionRow = new RowData(List.of(
                        new LinksCellData(List.of("Java Version"), List.of(docLink("#glossary-java-info"))),
                        new BadgesCellData(List.of(
                                        reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.JAVA_VERSION).toString()))));

        RowData vendorVersionRow = new RowData(List.of(
                        new LinksCellData(List.of("Vendor Version"), List.of(docLink("#glossary-java-info"))),
                        new BadgesCellData(List.of(reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.VENDOR_VERSION).toString()))));

        // The PGO metric is stored as a list of mode names; the cast is unchecked because
        // getJsonMetricValue returns a plain Object.
        @SuppressWarnings("unchecked")
        List<String> pgoModes = (List<String>) reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.GRAAL_COMPILER_PGO);
        // A null or empty list reads as "off"; otherwise the modes are joined with "+", so ["a",
        // "b"] becomes "a+b".
        String pgoString = pgoModes == null || pgoModes.isEmpty() ? "off" : String.join("+", pgoModes);
        // Mixes plain values with a PGO documentation anchor, which is why this row uses a
        // RawCellData and not a TextCellData.
        String graalCompiler = "Optimization level: %s, Target machine: %s, %s: %s".formatted(
                        reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.GRAAL_COMPILER_OPTIMIZATION_LEVEL).toString(),
                        reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.GRAAL_COMPILER_MARCH).toString(),
                        docLinkAnchorElement("#recommendation-pgo", "PGO"),
                        pgoString);
        RowData graalCompilerRow = new RowData(List.of(
                        new LinksCellData(List.of("Graal Compiler"), List.of(docLink("#glossary-graal-compiler"))),
                        new RawCellData(graalCompiler)));

        RowData cCompilerRow = new RowData(List.of(
                        new LinksCellData(List.of("C Compiler"), List.of(docLink("#glossary-ccompiler"))),
                        new TextCellData(reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.CC).toString())));

        RowData gcRow = new RowData(List.of(
                        new LinksCellData(List.of("Garbage Collector"), List.of(docLink("#glossary-gc"))),
                        new TextCellData(reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.GC).toString())));

        // Stays null if serialization fails, and TableData then receives null as its download
        // content.
        String buildOutputJson = null;
        try {
            /* Download metrics as JSON. */
            buildOutputJson = getBuildOutputJson();
        } catch (IOException e) {
            /* The table is still built without the JSON download. */
        }

        // Only the title row is a header; the "false" argument and null style class match the
        // other tables in this class that pass them.
        return new TableData(List.of(titleRow), List.of(javaVersionRow, vendorVersionRow, graalCompilerRow, cCompilerRow, gcRow), null, false, buildOutputJson);
    }

    /**
     * Each row gives counts for types, fields and methods, together with their share of the loaded
     * totals, so the title spans all seven columns.
     */
    public TableData getAnalysisResultsTableData() {
        HeaderRowData titleRow = new HeaderRowData(
                        List.of(new TitleHeaderCellData("Analysis Results", 7)));

        HeaderRowData headerRow = new HeaderRowData(
                        List.of(
                                        new TextHeaderCellData("Category"),
                                        new TextHeaderCellData("Types", "text-end"),
                                        new TextHeaderCellData("in %", "text-end"),
                                        new TextHeaderCellData("Fields", "text-end"),
                                        new TextHeaderCellData("in %", "text-end"),
                                        new TextHeaderCellData("Methods", "text-end"),
                                        new TextHeaderCellData("in %", "text-end")));

        // The loaded totals are the denominators of every percentage below; they come from the
        // DEPRECATED_* keys and are cast to long.
        long totalTypeCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.DEPRECATED_TYPES_TOTAL);
        long totalFieldCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.DEPRECATED_FIELD_TOTAL);
        long totalMethodCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.DEPRECATED_METHOD_TOTAL);
        // The totals row is built first because its counts are needed by the other rows, but it is
        // placed last in the table body.
        RowData totalRow = new RowData(List.of(
                        new LinksCellData(List.of("Loaded"), List.of(docLink("#glossary-reachability"))),
                        new TextCellData(Long.toString(totalTypeCount), "text-end"),
                        new TextCellData("100.000%", "text-end"),
                        new TextCellData(Long.toString(totalFieldCount), "text-end"),
                        new TextCellData("100.000%", "text-end"),
                        new TextCellData(Long.toString(totalMethodCount), "text-end"),
                        new TextCellData("100.000%", "text-end")));

        long reachableTypeCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.TYPES_REACHABLE);
        // Multiplying by 100d first forces floating-point division: 2,500 reachable of 10,000
        // loaded gives 25.0, shown as "25.000%". A zero total yields Infinity or NaN, not an
        // exception.
        double reachableTypePercentage = 100d * reachableTypeCount / totalTypeCount;
        long reachableFieldCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.FIELD_REACHABLE);
        double reachableFieldPercentage = 100d * reachableFieldCount / totalFieldCount;
        long reachableMethodCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.METHOD_REACHABLE);
        double reachableMethodPercentage = 100d * reachableMethodCount / totalMethodCount;
        RowData reachableRow = new RowData(List.of(
                        new LinksCellData(List.of("Reachable"), List.of(docLink("#glossary-reachability"))),
                        new TextCellData(Long.toString(reachableTypeCount), "text-end"),
                        new TextCellData("%.3f%%".formatted(reachableTypePercentage), "text-end"),
                        new TextCellData(Long.toString(reachableFieldCount), "text-end"),
                        new TextCellData("%.3f%%".formatted(reachableFieldPercentage), "text-end"),
                        new TextCellData(Long.toString(reachableMethodCount), "text-end"),
                        new TextCellData("%.3f%%".formatted(reachableMethodPercentage), "text-end")));

        // Same computation as the reachable row, applied to types, fields and methods registered
        // for reflection.
        long reflectionTypeCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.TYPES_REFLECT);
        double reflectionTypePercentage = 100d * reflectionTypeCount / totalTypeCount;
        long reflectionFieldCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.FIELD_REFLECT);
        double reflectionFieldPercentage = 100d * reflectionFieldCount / totalFieldCount;
        long reflectionMethodCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.METHOD_REFLECT);
        double reflectionMethodPercentage = 100d * reflectionMethodCount / totalMethodCount;
        RowData reflectionRow = new RowData(List.of(
                        new LinksCellData(List.of("Reflection"), List.of(docLink("#glossary-reflection-registrations"))),
                        new TextCellData(Long.toString(reflectionTypeCount), "text-end"),
                        new TextCellData("%.3f%%".formatted(reflectionTypePercentage), "text-end"),
                        new TextCellData(Long.toString(reflectionFieldCount), "text-end"),
                        new TextCellData("%.3f%%".formatted(reflectionFieldPercentage), "text-end"),
                        new TextCellData(Long.toString(reflectionMethodCount), "text-end"),
                        new TextCellData("%.3f%%".formatted(reflectionMethodPercentage), "text-end")));

        // Same computation again for JNI registrations, still against the loaded totals.
        long jniTypeCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.TYPES_JNI);
        double jniTypePercentage = 100d * jniTypeCount / totalTypeCount;
        long jniFieldCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.FIELD_JNI);
        double jniFieldPercentage = 100d * jniFieldCount / totalFieldCount;
        long jniMethodCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.METHOD_JNI);
        double jniMethodPercentage = 100d * jniMethodCount / totalMethodCount;
        RowData jniRow = new RowData(List.of(
                        new LinksCellData(List.of("JNI"), List.of(docLink("#glossary-jni-access-registrations"))),
                        new TextCellData(Long.toString(jniTypeCount), "text-end"),
                        new TextCellData("%.3f%%".formatted(jniTypePercentage), "text-end"),
                        new TextCellData(Long.toString(jniFieldCount), "text-end"),
                        new TextCellData("%.3f%%".formatted(jniFieldPercentage), "text-end"),
                        new TextCellData(Long.toString(jniMethodCount), "text-end"),
                        new TextCellData("%.3f%%".formatted(jniMethodPercentage), "text-end")));

        // Both the title and the column captions are header rows; "fixed-table" is passed as the
        // table's style class.
        return new TableData(List.of(titleRow, headerRow), List.of(reachableRow, reflectionRow, jniRow, totalRow), "fixed-table", false, null);
    }

    /**
     * Each bar's ratio is its byte size divided by the total image size, so the ratios of the bars
     * add up to 1.
     */
    public HorizontalStackedBarChartData getImageDetailsChartData() {
        List<BarData> bars = new ArrayList<>();

        // Few items are required (Code Area, Image Heap), others are optional (Debug Info).
        int totalSize = (int) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.TOTAL_SIZE);
        // The cast to double before dividing keeps the ratio fractional; a 40 MB code area in a
        // 100 MB image gives 0.4.
        long codeAreaSize = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.CODE_AREA_SIZE);
        double codeAreaSizeRatio = (double) codeAreaSize / totalSize;
        int codeAreaCompilations = (int) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.NUM_COMP_UNITS);
        String codeAreaDetails = "%d compilation units".formatted(codeAreaCompilations);
        // The section ordinal from BuildReporter is passed with the bar; the Debug Info and Other
        // Data bars get no ordinal.
        bars.add(new BarData(codeAreaSizeRatio, "Code Area", bytesToHuman(codeAreaSize), codeAreaDetails, BuildReporter.SectionPosition.CODE_AREA.ordinal()));

        long imageHeapSize = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.IMAGE_HEAP_SIZE);
        double imageHeapSizeRatio = (double) imageHeapSize / totalSize;
        // Stays null, so the bar has no details text, unless both resource metrics exist.
        String imageHeapDetails = null;
        // Printing resources details in the image Heap cell.
        if (reporter.containsJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.IMAGE_HEAP_RESOURCE_COUNT) &&
                        reporter.containsJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.RESOURCE_SIZE_BYTES)) {
            int imageHeapResourcesCount = (int) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.IMAGE_HEAP_RESOURCE_COUNT);
            long imageHeapResourcesSize = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.RESOURCE_SIZE_BYTES);
            imageHeapDetails = "%s for %d resources".formatted(bytesToHuman(imageHeapResourcesSize), imageHeapResourcesCount);
        }
        bars.add(new BarData(imageHeapSizeRatio, "Image Heap", bytesToHuman(imageHeapSize), imageHeapDetails, BuildReporter.SectionPosition.IMAGE_HEAP.ordinal()));

        // Stays 0 when the metric is absent, so the Other Data computation below is correct
        // whether debug info exists or not.
        int debugInfoSize = 0;
        if (reporter.containsJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.DEBUG_INFO_SIZE)) {
            debugInfoSize = (int) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.DEBUG_INFO_SIZE);
            double debugInfoSizeRatio = (double) debugInfoSize / totalSize;
            bars.add(new BarData(debugInfoSizeRatio, "Debug Info", bytesToHuman(debugInfoSize)));
        }

        // Other Data is the remainder of the total: 100 MB total, 40 MB code, 50 MB heap and no
        // debug info leave 10 MB.
        long otherDataSize = totalSize - codeAreaSize - imageHeapSize - debugInfoSize;
        double otherDataSizeRatio = (double) otherDataSize / totalSize;
        bars.add(new BarData(otherDataSizeRatio, "Other Data", bytesToHuman(otherDataSize)));

        // The chart subtitle shows the total size in human-readable form, followed by "in total".
        return new HorizontalStackedBarChartData("Image Details", "%s in total".formatted(bytesToHuman(totalSize)), bars);
    }

    public TableData getSecurityReportData() {
        HeaderRowData titleRow = new HeaderRowData(
                        List.of(new TitleHeaderCellData("Security Report")));

        List<RowData> bodyRows = new ArrayList<>();

        /* Deserialization warning. */
        String deserializationMessage = "Binary %s %s.".formatted(isDeserializationEnabled ? "includes" : "does not include",
                        docLinkAnchorElement("#glossary-deserialization", "Java deserialization"));
        // A RawCellData is used because the message embeds a documentation anchor.
        RowData deserializationRow = new RowData(List.of(new RawCellData(deserializationMessage)));
        bodyRows.add(deserializationRow);

        /* SBOM information, if any. */
        StringJoiner sbomMessage = new StringJoiner(" ");
        // The SBOM sentence is assembled word group by word group in the space-separated joiner.
        // With class-level info and only the embedded option it reads "<format> SBOM with 12
        // component(s) and class-level info is embedded in binary (<size>). See SBOM tab for more
        // details."
        if (sbomInformation != null) {
            String sbomFormat = sbomInformation.sbomReadableFormat();
            String sbomDocLink = docLinkAnchorElement("#glossary-sbom", "SBOM");
            int numberOfComponents = sbomInformation.numberOfComponents();
            sbomMessage.add("%s %s with %d component(s)".formatted(sbomFormat, sbomDocLink, numberOfComponents));
            if (sbomInformation.isClassLevelEnabled()) {
                sbomMessage.add("and class-level info");
            }
            sbomMessage.add("is");

            // Each storage option counts as present when its value is non-null or its flag is set;
            // the count drives the delimiter choice below.
            boolean isEmbedded = sbomInformation.embeddedByteSize() != null;
            boolean isSavedToClasspath = sbomInformation.targetClassPath() != null;
            boolean isExported = sbomInformation.isExported();
            int numStorageOptions = (isEmbedded ? 1 : 0) + (isSavedToClasspath ? 1 : 0) + (isExported ? 1 : 0);
            // Counts down as each option is printed, so the delimiter helper can tell whether the
            // option being printed is the last one.
            int printsRemaining = numStorageOptions;

            // Options are appended in a fixed order (embedded, class path, exported), and this
            // whole clause becomes one element of the joiner.
            StringBuilder sbomOptionsMessage = new StringBuilder();
            if (isEmbedded) {
                printsRemaining--;
                // The embedded size is narrowed to int before it is formatted for display.
                String embeddedSize = bytesToHuman(sbomInformation.embeddedByteSize().intValue());
                sbomOptionsMessage.append("embedded in binary (%s)".formatted(embeddedSize));
            }
            if (isSavedToClasspath) {
                printsRemaining--;
                // With three options this yields ",", so the text reads "embedded in binary (x),
                // saved to class path (p), and exported as JSON".
                String delimiter = sbomStorageOptionDelimiter(numStorageOptions, printsRemaining);
                String targetClassPath = sbomInformation.targetClassPath();
                sbomOptionsMessage.append("%s saved to class path (%s)".formatted(delimiter, targetClassPath));
            }
            if (isExported) {
                printsRemaining--;
                String delimiter = sbomStorageOptionDelimiter(numStorageOptions, printsRemaining);
                sbomOptionsMessage.append("%s exported as JSON (see build artifacts)".formatted(delimiter));
            }
            // The period ends the storage clause; the joiner then adds a space before any
            // following sentence.
            sbomOptionsMessage.append(".");
            sbomMessage.add(sbomOptionsMessage);

            // The missing-type count is reported only when at least one type could not be linked
            // to a component.
            if (!sbomInformation.missingTypes().isEmpty()) {
                int numberOfMissingTypes = sbomInformation.missingTypes().size();
                sbomMessage.add("%d type(s) could not be associated to a component.".formatted(numberOfMissingTypes));
            }
            sbomMessage.add("See SBOM tab for more details.");
        } else {
            // When no SBOM information exists, the row becomes a single hint sentence with a
            // linked phrase.
            String sbomDocLink = docLinkAnchorElement("#glossary-sbom", "assemble a Software Bill of Materials (SBOM)");
            sbomMessage.add("Use '--enable-sbom' to %s.".formatted(sbomDocLink));
        }
        RowData sbomRow = new RowData(List.of(new RawCellData(sbomMessage.toString())));
        bodyRows.add(sbomRow);

        /* Obfuscation information, if any. */
        String obfuscationLink = docLinkAnchorElement("#glossary-obfuscation", "Advanced obfuscation");
        // With summary information the row is an accordion: the visible cell states it was
        // applied, and the hidden content is a two-column table.
        if (obfuscationInformation != null) {
            RawCellData obfuscationRow = new RawCellData("%s was applied to your application and libraries.".formatted(obfuscationLink));
            HeaderRowData toggledHeader = new HeaderRowData(List.of(new TextHeaderCellData("Obfuscation summary for your reachable application/library code", 2)));
            List<RowData> toggledRows = new ArrayList<>(obfuscationInformation.getSummaryEntries().stream()
                            .filter(entry -> entry.all() != 0)
                            .map(SummaryData::formatObfuscationSummaryRow)
                            .toList());
            // The footer cell spans both columns of the hidden table and always comes after the
            // summary rows.
            RowData toggledFooter = new RowData(List.of(new TableData.FooterCellData(
                            "Note: Figures reflect name obfuscation. All images are further obfuscated by native compilation (no class files, aggressive optimization, dead code removal).",
                            2)));
            toggledRows.add(toggledFooter);
            TableData toggledObfuscationContent = new TableData(List.of(toggledHeader), toggledRows);
            // The visible row uses the same column span of 2 as the hidden content.
            bodyRows.add(new AccordionRowData(List.of(obfuscationRow), true, 2, toggledObfuscationContent));
        } else {
            // The hint quotes the option exactly as it is printed in the message, including its
            // escaped empty quotes.
            String obfuscationMessage = "%s not enabled; enable with '-H:AdvancedObfuscation=\"\"' (experimental support).".formatted(obfuscationLink);
            bodyRows.add(new RowData(List.of(new RawCellData(obfuscationMessage))));
        }

        /* CFI mode. */
        if (SubstrateControlFlowIntegrity.enabled()) {
            // The hardware mode has priority; software CFI is reported only when the mode is not
            // HW and useSoftwareCFI() is true. If neither holds, no CFI row is added.
            if (cfiMode == CFIOptions.HW) {
                String cfiMessage = "%s enforced within the binary using pointer authentication codes (PAC).".formatted(
                                docLinkAnchorElement("#glossary-backwards-edge-cfi", "Backwards-edge control-flow integrity (CFI)"));
                RowData cfiRow = new RowData(List.of(new RawCellData(cfiMessage)));
                bodyRows.add(cfiRow);
            } else if (useSoftwareCFI()) {
                String cfiMessage = "%s with target checks for indirect branches and function returns.".formatted(
                                docLinkAnchorElement("#glossary-sw-cfi", "Control-flow integrity (CFI) enforced in software"));
                RowData cfiRow = new RowData(List.of(new RawCellData(cfiMessage)));
                bodyRows.add(cfiRow);
            }
        }

        /* Log4J information. */
        if (log4JUserWarning != null) {
            // A TextCellData is used here because the warning is plain text with no anchor in it.
            RowData log4UserWarningRow = new RowData(List.of(new TextCellData(log4JUserWarning)));
            bodyRows.add(log4UserWarningRow);
        }

        return new TableData(List.of(titleRow), bodyRows);
    }

    private static RowData formatObfuscationSummaryRow(SummaryEntry entry) {
        assert entry.obfuscated() <= entry.all();
        assert entry.all() > 0;
        // Float division with one decimal in the output: 1,234 of 2,000 gives 61.7, shown as
        // "1,234 of 2,000 (61.7%)", with grouping separators that follow the default locale.
        float percentage = 100f * entry.obfuscated() / entry.all();
        return new RowData(List.of(
                        new TextCellData(entry.type(), 20),
                        new TextCellData("%,d of %,d (%.1f%%)".formatted(
                                        entry.obfuscated(),
                                        entry.all(),
                                        percentage))));
    }

    /**
     * Returns the text placed before a storage option: nothing when there is only one option, ","
     * while more options remain, and " and" (two options) or ", and" (three) before the last one.
     */
    private static String sbomStorageOptionDelimiter(int numStorageOptions, int printsRemaining) {
        if (numStorageOptions == 1) {
            return "";
        }
        // Only a list of three or more gets the serial comma before "and"; with two options the
        // result is "x and y".
        String and = numStorageOptions > 2 ? ", and" : " and";
        return printsRemaining == 0 ? and : ",";
    }

    /**
     * Reads build time, GC totals, peak memory and CPU load, each formatted into a label/value
     * row.
     */
    public TableData getResourcesUsageTableData() {
        HeaderRowData titleRow = new HeaderRowData(
                        List.of(new TitleHeaderCellData("Resource Usage", 2)));

        double totalTime = (double) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.TOTAL_SECS);
        // The build time is shown with two decimals and an "s" suffix, so 83.456 appears as
        // "83.46s".
        RowData totalTimeRow = new RowData(List.of(new TextCellData("Total Build Time"), new TextCellData("%.2fs".formatted(totalTime))));

        double gcTime = (double) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.GC_SECS);
        long gcCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.GC_COUNT);
        RowData gcRow = new RowData(List.of(
                        new LinksCellData(List.of("Garbage Collection"), List.of(docLink("#glossary-garbage-collections"))),
                        new TextCellData("%.2fs in %d GCs".formatted(gcTime, gcCount))));

        long peakRss = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.PEAK_RSS);
        long totalMemory = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.MEMORY_TOTAL);
        // Peak resident memory as a share of system memory: 4 GiB peak of 16 GiB gives "25.000%".
        double memoryUsage = 100d * peakRss / totalMemory;
        RowData memoryRow = new RowData(List.of(
                        new LinksCellData(List.of("Peak RSS"), List.of(docLink("#glossary-peak-rss"))),
                        new TextCellData("%s (%.3f%% of %s system memory)".formatted(bytesToHuman(peakRss), memoryUsage, bytesToHuman(totalMemory)))));

        double cpuLoad = (double) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.CPU_LOAD);
        int totalCpu = (int) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.CPU_CORES_TOTAL);
        // The load average divided by the core count: a load of 6.0 on 8 cores gives 75.000%.
        double cpuLoadPercentage = 100d * cpuLoad / totalCpu;
        // The system load gives the average number of processes in line to run. At steady state, if the system is only
        // running our process (mostly true for a native image build), that number is equal to the CPU load.
        RowData cpuRow = new RowData(List.of(
                        new LinksCellData(List.of("CPU Load"), List.of(docLink("#glossary-cpu-load"))),
                        new TextCellData("%.3f (%.3f%% of %d cores)".formatted(cpuLoad, cpuLoadPercentage, totalCpu))));

        // Passes only the header and body rows, unlike the environment and analysis tables, which
        // also pass a style class, a flag and download content.
        return new TableData(List.of(titleRow), List.of(totalTimeRow, gcRow, memoryRow, cpuRow));
    }
}
