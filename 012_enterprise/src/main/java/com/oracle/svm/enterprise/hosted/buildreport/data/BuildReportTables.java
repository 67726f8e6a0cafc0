/*
 * Turns the metrics that a ProgressReporter has collected during an image build into
 * presentation-neutral table and chart objects for the build report. Each public method reads its
 * own metric keys through reporter.getJsonMetricValue, formats numbers and byte sizes into
 * strings, and wraps them in TableData rows or HorizontalStackedBarChartData bars. No state
 * changes after construction, so the methods can be called in any order and more than once. The
 * security report alone depends on the build options handed to the constructor rather than on
 * reporter metrics. Label cells point into one documentation page through shared anchor helpers.
 */
package com.oracle.svm.enterprise.hosted.buildreport.data;

import com.oracle.graal.reporter.data.HorizontalStackedBarChartData;
import com.oracle.graal.reporter.data.TableData;
import com.oracle.svm.core.SubstrateControlFlowIntegrity;
import com.oracle.svm.enterprise.hosted.buildreport.BuildReportSections;
import com.oracle.svm.enterprise.hosted.obfuscation.MappingSupplier;
import com.oracle.svm.enterprise.hosted.sbom.SbomInfo;
import com.oracle.svm.hosted.ByteFormattingUtil;
import com.oracle.svm.hosted.ProgressReporter;
import com.oracle.svm.hosted.ProgressReporterJsonHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import jdk.graal.compiler.util.json.JsonWriter;

/**
 * Produces the build-report tables and charts as {@link TableData} and
 * {@link HorizontalStackedBarChartData} plain-data objects.
 */
public final class BuildReportTables {
    /**
     * Source of every metric value; each read casts the returned Object to the type it was stored
     * as, so a missing key or a differently boxed value fails at that cast.
     */
    private final ProgressReporter reporter;
    /**
     * Chooses between the "includes" and "does not include" wording of the deserialization row in
     * securityReport.
     */
    private final boolean deserializationIncluded;
    /**
     * Null means no SBOM was produced, which switches securityReport to a hint about enabling it
     * instead of the SBOM summary.
     */
    private final SbomInfo sbomInfo;
    /**
     * Null selects the "not enabled" row in securityReport; otherwise its summary entries fill a
     * nested accordion table.
     */
    private final MappingSupplier obfuscationInfo;
    /**
     * Compared only against the HW option; any other value falls through to the software check in
     * securityReport.
     */
    private final SubstrateControlFlowIntegrity.CFIOptions cfiOptions;
    /**
     * Optional trailing row of the security report; null adds nothing.
     */
    private final String extraNote;

    /**
     * Appends the given fragment (for example "#glossary-gc") to a fixed documentation page, so
     * every label link lands on a section of one page.
     */
    private static String buildOutputUrl(String anchor) {
        return "https://www.graalvm.org/latest/reference-manual/native-image/overview/BuildOutput/" + anchor;
    }

    /**
     * Builds the raw HTML anchor that is embedded in RawCellData strings, with target _blank so
     * the link opens in a new tab.
     */
    private static String htmlLink(String anchor, String label) {
        return "<a href=\"%s\" target=\"_blank\">%s</a>".formatted(buildOutputUrl(anchor), label);
    }

    /**
     * Only stores its arguments; nothing is read from the reporter until a table method runs.
     */
    public BuildReportTables(ProgressReporter reporter,
                             boolean deserializationIncluded,
                             SbomInfo sbomInfo,
                             MappingSupplier obfuscationInfo,
                             SubstrateControlFlowIntegrity.CFIOptions cfiOptions,
                             String extraNote) {
        this.reporter = reporter;
        this.deserializationIncluded = deserializationIncluded;
        this.sbomInfo = sbomInfo;
        this.obfuscationInfo = obfuscationInfo;
        this.cfiOptions = cfiOptions;
        this.extraNote = extraNote;
    }

    /**
     * Serializes all metrics collected so far to a JSON string, reading from
     * ProgressReporter.singleton() rather than the reporter field.
     */
    private static String jsonReport() throws IOException {
        var sw = new StringWriter();
        var writer = new JsonWriter(sw);
        // The helper writes directly into the StringWriter, so its buffer holds the complete
        // document once print returns.
        ProgressReporter.singleton().jsonHelper.print(writer);
        return sw.toString();
    }

    /**
     * The unchecked warning comes from casting the PGO metric, stored as a plain Object, to
     * List<String>.
     */
    @SuppressWarnings("unchecked")
    public TableData environmentTable() {
        // The title spans 2 columns, matching the label and value cells of every row below.
        var header = new TableData.HeaderRowData(List.of(
                        new TableData.TitleHeaderCellData("Environment", 2)));

        // Both Java rows use the same glossary anchor; the metric is shown through toString, so a
        // missing value throws here.
        var javaVersion = new TableData.RowData(List.of(
                        new TableData.LinksCellData(
                                        List.of("Java Version"),
                                        List.of(buildOutputUrl("#glossary-java-info"))),
                        new TableData.BadgesCellData(List.of(
                                        reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.JAVA_VERSION).toString()))));

        var vendorVersion = new TableData.RowData(List.of(
                        new TableData.LinksCellData(
                                        List.of("Vendor Version"),
                                        List.of(buildOutputUrl("#glossary-java-info"))),
                        new TableData.BadgesCellData(List.of(
                                        reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.VENDOR_VERSION).toString()))));

        // A null result is tolerated, unlike the other metrics in this table, which are
        // dereferenced with toString.
        var graalPgoValue = (List<String>) reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.GRAAL_COMPILER_PGO);
        // Null or empty reads as "off"; a list such as ["a", "b"] is shown as "a+b".
        var graalPgoString = graalPgoValue == null || graalPgoValue.isEmpty() ? "off" : String.join("+", graalPgoValue);
        // This string carries an HTML link, which is why the row below uses RawCellData rather
        // than TextCellData.
        var graalConfig = "Optimization level: %s, Target machine: %s, %s: %s".formatted(
                        reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.GRAAL_COMPILER_OPTIMIZATION_LEVEL).toString(),
                        reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.GRAAL_COMPILER_MARCH).toString(),
                        htmlLink("#recommendation-pgo", "PGO"), graalPgoString);
        var graalCompiler = new TableData.RowData(List.of(
                        new TableData.LinksCellData(
                                        List.of("Graal Compiler"),
                                        List.of(buildOutputUrl("#glossary-graal-compiler"))),
                        new TableData.RawCellData(graalConfig)));

        var c = new TableData.RowData(List.of(
                        new TableData.LinksCellData(
                                        List.of("C Compiler"),
                                        List.of(buildOutputUrl("#glossary-ccompiler"))),
                        new TableData.TextCellData(reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.CC).toString())));

        var gc = new TableData.RowData(List.of(
                        new TableData.LinksCellData(
                                        List.of("Garbage Collector"),
                                        List.of(buildOutputUrl("#glossary-gc"))),
                        new TableData.TextCellData(reporter.getJsonMetricValue(ProgressReporterJsonHelper.GeneralInfo.GC).toString())));

        // Null is kept as the fallback so that a serialization failure leaves the table without
        // its raw JSON instead of failing the whole table.
        String rawJson = null;
        try {
            rawJson = jsonReport();
        } catch (IOException e) {
            // rawJson remains null
        }

        // The rawJson string travels with this table as its last constructor argument; the other
        // tables pass null or use the shorter constructor.
        return new TableData(List.of(header), List.of(
                        javaVersion, vendorVersion, graalCompiler, c, gc),
                        null, false, rawJson);
    }

    /**
     * Each category row pairs an absolute count with its share of the loaded total for types,
     * fields and methods.
     */
    public TableData analysisTable() {
        // Seven columns: the category label plus a count and percentage pair for each of the three
        // member kinds.
        var header = new TableData.HeaderRowData(List.of(
                        new TableData.TitleHeaderCellData("Analysis Results", 7)));

        var columnHeaders = new TableData.HeaderRowData(List.of(
                        new TableData.TextHeaderCellData("Category"),
                        new TableData.TextHeaderCellData("Types", "text-end"),
                        new TableData.TextHeaderCellData("in %", "text-end"),
                        new TableData.TextHeaderCellData("Fields", "text-end"),
                        new TableData.TextHeaderCellData("in %", "text-end"),
                        new TableData.TextHeaderCellData("Methods", "text-end"),
                        new TableData.TextHeaderCellData("in %", "text-end")));

        // These loaded totals are the denominators for every percentage in the table, so the
        // Loaded row shows 100.000% directly instead of computing it.
        var typesLoaded = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.DEPRECATED_TYPES_TOTAL);
        var fieldsLoaded = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.DEPRECATED_FIELD_TOTAL);
        var methodsLoaded = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.DEPRECATED_METHOD_TOTAL);
        // Built first because its totals feed the other rows, but placed last in the returned row
        // list.
        var loaded = new TableData.RowData(List.of(
                        new TableData.LinksCellData(
                                        List.of("Loaded"),
                                        List.of(buildOutputUrl("#glossary-reachability"))),
                        new TableData.TextCellData(Long.toString(typesLoaded), "text-end"),
                        new TableData.TextCellData("100.000%", "text-end"),
                        new TableData.TextCellData(Long.toString(fieldsLoaded), "text-end"),
                        new TableData.TextCellData("100.000%", "text-end"),
                        new TableData.TextCellData(Long.toString(methodsLoaded), "text-end"),
                        new TableData.TextCellData("100.000%", "text-end")));

        var typesReachable = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.TYPES_REACHABLE);
        // Division happens in double, so 8000 reachable of 10000 loaded types gives 80.0, printed
        // as "80.000%"; a zero total yields NaN or Infinity rather than an exception.
        var typesReachablePer = 100d * typesReachable / typesLoaded;
        var fieldsReachable = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.FIELD_REACHABLE);
        var fieldsReachablePer = 100d * fieldsReachable / fieldsLoaded;
        var methodsReachable = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.METHOD_REACHABLE);
        // The methods percentage is computed inline in the cell, while types and fields use the
        // variables above; the arithmetic is the same.
        var reachable = new TableData.RowData(List.of(
                        new TableData.LinksCellData(
                                        List.of("Reachable"),
                                        List.of(buildOutputUrl("#glossary-reachability"))),
                        new TableData.TextCellData(Long.toString(typesReachable), "text-end"),
                        new TableData.TextCellData("%.3f%%".formatted(typesReachablePer), "text-end"),
                        new TableData.TextCellData(Long.toString(fieldsReachable), "text-end"),
                        new TableData.TextCellData("%.3f%%".formatted(fieldsReachablePer), "text-end"),
                        new TableData.TextCellData(Long.toString(methodsReachable), "text-end"),
                        new TableData.TextCellData("%.3f%%".formatted(100d * methodsReachable / methodsLoaded), "text-end")));

        // Same count, percentage and cell layout as the Reachable row, fed by the reflection
        // registration metrics.
        var typesReflect = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.TYPES_REFLECT);
        var typesReflectPer = 100d * typesReflect / typesLoaded;
        var fieldsReflect = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.FIELD_REFLECT);
        var fieldsReflectPer = 100d * fieldsReflect / fieldsLoaded;
        var methodsReflect = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.METHOD_REFLECT);
        var reflect = new TableData.RowData(List.of(
                        new TableData.LinksCellData(
                                        List.of("Reflection"),
                                        List.of(buildOutputUrl("#glossary-reflection-registrations"))),
                        new TableData.TextCellData(Long.toString(typesReflect), "text-end"),
                        new TableData.TextCellData("%.3f%%".formatted(typesReflectPer), "text-end"),
                        new TableData.TextCellData(Long.toString(fieldsReflect), "text-end"),
                        new TableData.TextCellData("%.3f%%".formatted(fieldsReflectPer), "text-end"),
                        new TableData.TextCellData(Long.toString(methodsReflect), "text-end"),
                        new TableData.TextCellData("%.3f%%".formatted(100d * methodsReflect / methodsLoaded), "text-end")));

        // Same layout again for JNI access registrations, sharing the loaded totals as
        // denominators.
        var typesJNI = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.TYPES_JNI);
        var typesJNIPer = 100d * typesJNI / typesLoaded;
        var fieldsJNI = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.FIELD_JNI);
        var fieldsJNIPer = 100d * fieldsJNI / fieldsLoaded;
        var methodsJNI = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.AnalysisResults.METHOD_JNI);
        var jni = new TableData.RowData(List.of(
                        new TableData.LinksCellData(
                                        List.of("JNI"),
                                        List.of(buildOutputUrl("#glossary-jni-access-registrations"))),
                        new TableData.TextCellData(Long.toString(typesJNI), "text-end"),
                        new TableData.TextCellData("%.3f%%".formatted(typesJNIPer), "text-end"),
                        new TableData.TextCellData(Long.toString(fieldsJNI), "text-end"),
                        new TableData.TextCellData("%.3f%%".formatted(fieldsJNIPer), "text-end"),
                        new TableData.TextCellData(Long.toString(methodsJNI), "text-end"),
                        new TableData.TextCellData("%.3f%%".formatted(100d * methodsJNI / methodsLoaded), "text-end")));

        // Rows appear as Reachable, Reflection, JNI, then Loaded, under both the title and the
        // column header row.
        return new TableData(List.of(header, columnHeaders), List.of(reachable, reflect, jni, loaded), "fixed-table", false, null);
    }

    /**
     * Splits the total image size into stacked bars whose values are fractions of that total, with
     * the remainder shown as Other Data.
     */
    public HorizontalStackedBarChartData imageDetailsChart() {
        var barData = new ArrayList<HorizontalStackedBarChartData.BarData>();

        // Read as an int through unboxing, so the metric has to be stored as an Integer.
        var imageSize = (int) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.TOTAL_SIZE);

        // Code Area bar
        var codeAreaSize = (int) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.CODE_AREA_SIZE);
        // A fraction between 0 and 1, not a percentage: 20 MB of code in a 50 MB image gives 0.4.
        var codeAreaPct = (double) codeAreaSize / imageSize;
        var nCompilationUnits = (int) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.NUM_COMP_UNITS);
        var detailStr = "%d compilation units".formatted(nCompilationUnits);
        // The last argument is the ordinal of the matching section kind; only the code area and
        // image heap bars pass one.
        barData.add(new HorizontalStackedBarChartData.BarData(
                        codeAreaPct, "Code Area", ByteFormattingUtil.bytesToHuman(codeAreaSize), detailStr,
                        BuildReportSections.SectionKind.CODE_AREA.ordinal()));

        // Image Heap bar
        var imageHeapSize = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.IMAGE_HEAP_SIZE);
        // The heap size is stored as a long, unlike the code area size, so its cast differs.
        var imageHeapPct = (double) imageHeapSize / imageSize;
        // The heap detail stays null unless both resource metrics were recorded, because reading
        // only one of them would not give the "X for N resources" text.
        String heapDetailStr = null;
        if (reporter.containsJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.IMAGE_HEAP_RESOURCE_COUNT) &&
                        reporter.containsJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.RESOURCE_SIZE_BYTES)) {
            var nResources = (int) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.IMAGE_HEAP_RESOURCE_COUNT);
            var amountBytes = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.RESOURCE_SIZE_BYTES);
            heapDetailStr = "%s for %d resources".formatted(ByteFormattingUtil.bytesToHuman(amountBytes), nResources);
        }
        barData.add(new HorizontalStackedBarChartData.BarData(
                        imageHeapPct, "Image Heap", ByteFormattingUtil.bytesToHuman(imageHeapSize), heapDetailStr,
                        BuildReportSections.SectionKind.IMAGE_HEAP.ordinal()));

        // Debug Info bar (optional)
        var debugInfoSize = 0;
        // Debug info is optional; when its metric is absent debugInfoSize stays 0 and no bar is
        // added, so the subtraction below is unaffected.
        if (reporter.containsJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.DEBUG_INFO_SIZE)) {
            debugInfoSize = (int) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ImageDetailKey.DEBUG_INFO_SIZE);
            var debugInfoPct = (double) debugInfoSize / imageSize;
            barData.add(new HorizontalStackedBarChartData.BarData(
                            debugInfoPct, "Debug Info", ByteFormattingUtil.bytesToHuman(debugInfoSize)));
        }

        // Other Data bar
        var otherSize = imageSize - codeAreaSize - imageHeapSize - debugInfoSize;
        // Other Data is whatever the earlier bars leave over: 50 MB total minus 20 MB code, 25 MB
        // heap and 0 debug info gives 5 MB, or 0.1.
        var otherPct = (double) otherSize / imageSize;
        barData.add(new HorizontalStackedBarChartData.BarData(
                        otherPct, "Other Data", ByteFormattingUtil.bytesToHuman(otherSize)));

        // The subtitle repeats the total in human-readable bytes; the bars follow the order in
        // which they were added.
        return new HorizontalStackedBarChartData(
                        "Image Details",
                        "%s in total".formatted(ByteFormattingUtil.bytesToHuman(imageSize)),
                        barData);
    }

    /**
     * Builds a one-column table whose rows cover deserialization, SBOM, name mapping, control-flow
     * integrity and an optional note, in that order.
     */
    public TableData securityReport() {
        var header = new TableData.HeaderRowData(List.of(new TableData.TitleHeaderCellData("Security Report")));
        var rows = new ArrayList<TableData.RowData>();

        // Deserialization
        var deserializationStatement = "Binary %s %s.".formatted(
                        deserializationIncluded ? "includes" : "does not include", htmlLink("#glossary-deserialization", "Java deserialization"));
        // Raw cells are used throughout this table because the statements contain HTML anchors
        // from htmlLink.
        rows.add(new TableData.RowData(List.of(new TableData.RawCellData(deserializationStatement))));

        // SBOM
        var sbomStatement = new StringJoiner(" ");
        if (sbomInfo != null) {
            var formatName = sbomInfo.getFormatName();
            var sbom = htmlLink("#glossary-sbom", "SBOM");
            var nComponents = sbomInfo.getComponentCount();
            sbomStatement.add("%s %s with %d component(s)".formatted(formatName, sbom, nComponents));
            if (sbomInfo.isClassLevelEnabled()) {
                sbomStatement.add("and class-level info");
            }
            sbomStatement.add("is");

            // Each of these three flags counts as one way the SBOM is delivered; totalMethods
            // counts the ones present, which decides how the list is punctuated.
            var embed = sbomInfo.getCompressedLength() != null;
            var saveToClasspath = sbomInfo.getClasspathResourcePath() != null;
            var export = sbomInfo.isExportEnabled();
            var totalMethods = 0;
            totalMethods += embed ? 1 : 0;
            totalMethods += saveToClasspath ? 1 : 0;
            totalMethods += export ? 1 : 0;
            // Every branch below decrements remainingMethods before choosing its separator, so
            // after the last present item it is 0 and listSeparator returns the final "and".
            var remainingMethods = totalMethods;

            var sbomMethodsStatement = new StringBuilder();
            // The embed item always comes first when present, so it never needs a leading
            // separator.
            if (embed) {
                remainingMethods--;
                var compressedSize = ByteFormattingUtil.bytesToHuman(sbomInfo.getCompressedLength().intValue());
                sbomMethodsStatement.append("embedded in binary (%s)".formatted(compressedSize));
            }
            if (saveToClasspath) {
                remainingMethods--;
                var separator = listSeparator(totalMethods, remainingMethods);
                var destination = sbomInfo.getClasspathResourcePath();
                sbomMethodsStatement.append("%s saved to class path (%s)".formatted(separator, destination));
            }
            if (export) {
                remainingMethods--;
                var separator = listSeparator(totalMethods, remainingMethods);
                sbomMethodsStatement.append("%s exported as JSON (see build artifacts)".formatted(separator));
            }
            // The period closes the delivery list whether or not any items were appended.
            sbomMethodsStatement.append(".");
            sbomStatement.add(sbomMethodsStatement);

            // The entry count is reported as the number of types left without a component; the
            // sentence is skipped when the list is empty.
            if (!sbomInfo.getEntries().isEmpty()) {
                var nUnassignedTypes = sbomInfo.getEntries().size();
                sbomStatement.add("%d type(s) could not be associated to a component.".formatted(nUnassignedTypes));
            }
            sbomStatement.add("See SBOM tab for more details.");
        } else {
            var sbom = htmlLink("#glossary-sbom", "assemble a Software Bill of Materials (SBOM)");
            sbomStatement.add("Use '--enable-sbom' to %s.".formatted(sbom));
        }
        rows.add(new TableData.RowData(List.of(new TableData.RawCellData(sbomStatement.toString()))));

        // Advanced Obfuscation
        var advancedObfuscation = htmlLink("#glossary-obfuscation", "Advanced obfuscation");
        // Present mapping info produces an expandable row holding a headline plus a nested summary
        // table; absent info produces a single hint row.
        if (obfuscationInfo != null) {
            var obfuscationHeadline = new TableData.RawCellData(
                            "%s was applied to your application and libraries.".formatted(advancedObfuscation));

            // Build a nested summary table in the section
            var headerRow = new TableData.HeaderRowData(List.of(
                            new TableData.TextHeaderCellData("Obfuscation summary for your reachable application/library code", 2)));
            var rows2 = new ArrayList<>(obfuscationInfo.getSummaryEntries()
                            .stream()
                            .filter(entry -> entry.getTotal() != 0)
                            .map(BuildReportTables::obfuscationRow).toList());
            // The footer spans both columns of the nested table and always ends the summary.
            rows2.add(new TableData.RowData(List.of(
                            new TableData.FooterCellData("Note: Figures reflect name obfuscation. " +
                                            "All images are further obfuscated by native compilation " +
                                            "(no class files, aggressive optimization, dead code removal).", 2))));

            var summaryTable = new TableData(List.of(headerRow), rows2);
            // The 2 matches the column span of the nested header and footer.
            rows.add(new TableData.AccordionRowData(List.of(obfuscationHeadline), true, 2, summaryTable));
        } else {
            var notEnabled = "%s not enabled; enable with '-H:AdvancedObfuscation=\"\"' (experimental support).";
            var obfuscationHeadline = new TableData.RawCellData(notEnabled.formatted(advancedObfuscation));
            rows.add(new TableData.RowData(List.of(obfuscationHeadline)));
        }

        // Control-Flow Integrity
        if (SubstrateControlFlowIntegrity.enabled()) {
            if (cfiOptions == SubstrateControlFlowIntegrity.CFIOptions.HW) {
                String cfi = htmlLink("#glossary-backwards-edge-cfi", "Backwards-edge control-flow integrity (CFI)");
                var cfiString = ("%s enforced within the binary using pointer " +
                                "authentication codes (PAC).").formatted(cfi);
                rows.add(new TableData.RowData(List.of(new TableData.RawCellData(cfiString))));
            } else if (SubstrateControlFlowIntegrity.useSoftwareCFI()) {
                String cfi = htmlLink("#glossary-sw-cfi", "Control-flow integrity (CFI) enforced in software");
                var cfiString = "%s with target checks for indirect branches and function returns.".formatted(cfi);
                rows.add(new TableData.RowData(List.of(new TableData.RawCellData(cfiString))));
            }
        }

        // Unlike the other rows, which hold HTML in raw cells, the note goes into a text cell.
        if (extraNote != null) {
            rows.add(new TableData.RowData(List.of(new TableData.TextCellData(extraNote))));
        }

        return new TableData(List.of(header), rows);
    }

    private static TableData.RowData obfuscationRow(MappingSupplier.SummaryEntry e) {
        // Callers filter out zero totals before mapping, so the second assertion holds for rows
        // built from securityReport.
        assert e.getObfuscated() <= e.getTotal();
        assert e.getTotal() > 0;
        // Float arithmetic is enough here because only one decimal place is printed.
        var pct = 100f * e.getObfuscated() / e.getTotal();
        return new TableData.RowData(List.of(
                        new TableData.TextCellData(e.getName(), 20),
                        new TableData.TextCellData("%,d of %,d (%.1f%%)".formatted(e.getObfuscated(), e.getTotal(), pct))));
    }

    /**
     * With three items the separators are "," then ", and", giving "A, B, and C"; with two the
     * last one is " and", giving "A and B"; a single item gets no separator.
     */
    private static String listSeparator(int totalMethods, int remainingMethods) {
        return totalMethods == 1 ? "" : remainingMethods == 0 ? totalMethods > 2 ? ", and" : " and" : ",";
    }

    /**
     * Four rows: wall time, GC time and count, peak resident memory against system memory, and CPU
     * load against the core count.
     */
    public TableData resourceUsageTable() {
        var header = new TableData.HeaderRowData(List.of(new TableData.TitleHeaderCellData("Resource Usage", 2)));

        // Stored as a double, so the cast unboxes a Double; two decimals are shown, for example
        // "83.47s".
        var buildTimeSecs = (double) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.TOTAL_SECS);
        var buildTimeRow = new TableData.RowData(List.of(
                        new TableData.TextCellData("Total Build Time"),
                        new TableData.TextCellData("%.2fs".formatted(buildTimeSecs))));

        var gcTime = (double) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.GC_SECS);
        var gcCount = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.GC_COUNT);
        // Combines seconds and collection count, for example "3.21s in 42 GCs".
        var gcStr = "%.2fs in %d GCs".formatted(gcTime, gcCount);
        var gcRow = new TableData.RowData(List.of(
                        new TableData.LinksCellData(
                                        List.of("Garbage Collection"),
                                        List.of(buildOutputUrl("#glossary-garbage-collections"))),
                        new TableData.TextCellData(gcStr)));

        var peakRss = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.PEAK_RSS);
        var totalMemory = (long) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.MEMORY_TOTAL);
        // The share is computed in double: 2 GiB peak of 16 GiB total gives "12.500%"; a zero
        // total yields NaN or Infinity rather than an exception.
        var rssStr = "%s (%.3f%% of %s system memory)".formatted(ByteFormattingUtil.bytesToHuman(peakRss),
                        100d * peakRss / totalMemory, ByteFormattingUtil.bytesToHuman(totalMemory));
        var rssRow = new TableData.RowData(List.of(
                        new TableData.LinksCellData(
                                        List.of("Peak RSS"),
                                        List.of(buildOutputUrl("#glossary-peak-rss"))),
                        new TableData.TextCellData(rssStr)));

        var cpuLoad = (double) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.CPU_LOAD);
        var totalCpuCores = (int) reporter.getJsonMetricValue(ProgressReporterJsonHelper.ResourceUsageKey.CPU_CORES_TOTAL);
        // Load is divided by the core count to show utilisation, so a load of 6.0 on 8 cores
        // prints "6.000 (75.000% of 8 cores)".
        var cpuStr = "%.3f (%.3f%% of %d cores)".formatted(cpuLoad, 100d * cpuLoad / totalCpuCores, totalCpuCores);
        var cpuRow = new TableData.RowData(List.of(
                        new TableData.LinksCellData(
                                        List.of("CPU Load"),
                                        List.of(buildOutputUrl("#glossary-cpu-load"))),
                        new TableData.TextCellData(cpuStr)));

        // Rows keep the fixed order time, garbage collection, memory, CPU under the two-column
        // title.
        return new TableData(List.of(header), List.of(buildTimeRow, gcRow, rssRow, cpuRow));
    }

}
