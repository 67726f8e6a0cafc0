/*
 * Builds the dynamic-access reachability report as two tables: one row per analysed entry with its
 * call counts and matched metadata, and a list of metadata files that matched no entry. The
 * constructor captures both lists from DynamicAccessReportData and then clears the source, so both
 * build methods work only from the captured references. An entry with any detected call becomes an
 * accordion row. Its nested table has one row per called method and kind, and each of those nests
 * a one-column table of call locations, giving three levels of tables.
 */
package com.oracle.svm.enterprise.hosted.buildreport.data;

import com.oracle.graal.reporter.data.TableData;
import com.oracle.svm.enterprise.hosted.DynamicAccessReportData;
import com.oracle.svm.hosted.DynamicAccessDetectionFeature;
import com.oracle.svm.hosted.phases.DynamicAccessDetectionPhase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ReachabilityReportTables {

    private static final String NEEDS_INVESTIGATION_HELP = """
                    <ul>
                        <li>Indicates whether the entry may require further investigation based on the following criteria:</li>
                    </ul>
                    <ol>
                        <li>If no calls have been detected for the entry, no further investigation is needed.</li>
                        <li>If the entry includes a <code>native-image.properties</code> or <code>reachability-metadata.json</code> file,
                            or has these files externally provided, no further investigation is needed.</li>
                        <li>If the entry has an integrated configuration or externally provided metadata (e.g., <code>reflect-config.json</code>)
                            for every detected dynamic access kind, no further investigation is needed.</li>
                        <li>If none of the above conditions are met, the entry requires further investigation.</li>
                    </ol>
                    """;

    private static final String ENTRY_NAME_HELP = """
                    <ul>
                        <li>Shows the name of the entry.</li>
                    </ul>
                    """;

    private static final String REFLECTION_CALLS_HELP = """
                    <ul>
                        <li>Shows the total number of detected reflective calls for the entry.</li>
                        <li>If the count is greater than zero, the row can be clicked to view the associated call locations.</li>
                    </ul>
                    """;

    private static final String RESOURCE_CALLS_HELP = """
                    <ul>
                        <li>Shows the total number of detected resource calls for the entry.</li>
                        <li>If the count is greater than zero, the row can be clicked to view the associated call locations.</li>
                    </ul>
                    """;

    private static final String FOREIGN_CALLS_HELP = """
                    <ul>
                        <li>Shows the total number of detected foreign calls for the entry.</li>
                        <li>If the count is greater than zero, the row can be clicked to view the associated call locations.</li>
                    </ul>
                    """;

    private static final String REACHABILITY_METADATA_HELP = """
                    <ul>
                        <li>Shows metadata files correlated with the entry.</li>
                        <li>Includes both built-in features and metadata files matched via GAV coordinates (when available)
                            from build options or classpath.</li>
                        <li>If the entry is a directory, each feature can be clicked to view its contents.</li>
                        <li>If the entry is a JAR, clicking on a feature lead to the containing JAR.</li>
                        <li>Entries beginning with "community" are sourced from the
                            <a href="https://github.com/oracle/graalvm-reachability-metadata" target="_blank">
                                reachability metadata repository</a>.
                            Clicking on them opens the corresponding page in the repository.
                        </li>
                    </ul>
                    """;

    private static final String UNASSOCIATED_METADATA_HELP = """
                    <ul>
                        <li>Displays the paths of all provided metadata files that failed to match to any source entry.</li>
                    </ul>
                    """;

    /**
     * Captured once in the constructor; nothing in this class modifies them, so the two build
     * methods may run in either order and more than once.
     */
    private final List<DynamicAccessReportData.Entry> entries;
    private final List<DynamicAccessReportData.MetadataFile> unassociatedFiles;

    /**
     * The getters are read before source.clear() runs; reversing the order would capture whatever
     * state clear() leaves behind.
     */
    public ReachabilityReportTables(DynamicAccessReportData source) {
        entries = source.getEntries();
        unassociatedFiles = source.getUnassociatedMetadata();
        source.clear();
    }

    public TableData buildEntryTable() {
        var headers = new TableData.HeaderRowData(List.of(
                        new TableData.TextHeaderCellData("Entry Name",
                                        null,
                                        ENTRY_NAME_HELP,
                                        true,
                                        TableData.HeaderCellData.SortType.STRING),
                        new TableData.TextHeaderCellData("Needs Investigation",
                                        "text-center",
                                        NEEDS_INVESTIGATION_HELP,
                                        true,
                                        TableData.HeaderCellData.SortType.STRING),
                        new TableData.TextHeaderCellData("Reflection Calls",
                                        "text-center",
                                        REFLECTION_CALLS_HELP,
                                        true,
                                        TableData.HeaderCellData.SortType.NUMBER),
                        new TableData.TextHeaderCellData("Resource Calls",
                                        "text-center",
                                        RESOURCE_CALLS_HELP,
                                        true,
                                        TableData.HeaderCellData.SortType.NUMBER),
                        new TableData.TextHeaderCellData("Foreign Calls",
                                        "text-center",
                                        FOREIGN_CALLS_HELP,
                                        true,
                                        TableData.HeaderCellData.SortType.NUMBER),
                        new TableData.TextHeaderCellData("Reachability Metadata",
                                        "text-center",
                                        REACHABILITY_METADATA_HELP,
                                        true,
                                        TableData.HeaderCellData.SortType.STRING)));

        var rows = new ArrayList<TableData.RowData>();
        for (DynamicAccessReportData.Entry entry : entries) {
            // Cells follow the header order above. Needs Investigation shows a warning icon or an
            // empty centered text cell. The metadata column shows a missing icon when the entry's
            // metadata set is empty, otherwise one link per metadata file.
            List<TableData.CellData> baseCells = List.of(
                            new TableData.TextCellData(entry.name()),
                            entry.needsInvestigation() ? new TableData.IconCellData("warning", "text-center") : new TableData.TextCellData("", "text-center"),
                            new TableData.TextCellData(String.valueOf(entry.reflectionCallCount()), "text-center"),
                            new TableData.TextCellData(String.valueOf(entry.resourceCallCount()), "text-center"),
                            new TableData.TextCellData(String.valueOf(entry.foreignCallCount()), "text-center"),
                            entry.metadata().isEmpty() ? new TableData.IconCellData("missing", "text-center") : buildLinksCell(entry.metadata()));
            // Entries without detected calls have no call locations to expand.
            if (entry.reflectionCallCount() == 0 && entry.resourceCallCount() == 0 && entry.foreignCallCount() == 0) {
                rows.add(new TableData.RowData(baseCells));
            } else {
                // An entry with 2 reflection, 0 resource and 1 foreign call fails the all-zero
                // check and lands here as an accordion row; an entry whose three counts are all
                // zero stays a plain row.
                var detailsRow = buildAccordionRow(entry, baseCells);
                rows.add(detailsRow);
            }
        }

        // fixed-table is passed as the table's style class, the same one the unassociated table
        // uses.
        return new TableData(List.of(headers), rows, "fixed-table", true, null);
    }

    /**
     * Inner rows are appended in a fixed order, reflection first, then resource, then foreign, so
     * the details table starts grouped by kind. The accordion reuses the entry's own cells as its
     * visible row and passes their count, six here, along with the nested table.
     */
    private static TableData.AccordionRowData buildAccordionRow(DynamicAccessReportData.Entry entry, List<TableData.CellData> baseCells) {
        var reflectionCalls = entry.reflectionCalls();
        var resourceCalls = entry.resourceCalls();
        var foreignCalls = entry.foreignCalls();

        var innerHeaders = new TableData.HeaderRowData(List.of(
                        new TableData.TextHeaderCellData("Method Signature",
                                        null,
                                        null,
                                        true,
                                        TableData.HeaderCellData.SortType.STRING),
                        new TableData.TextHeaderCellData("Dynamic Access Kind",
                                        "text-center",
                                        null,
                                        true,
                                        TableData.HeaderCellData.SortType.STRING)));

        var innerRows = new ArrayList<TableData.RowData>();
        innerRows.addAll(buildCallLocationRows(reflectionCalls, DynamicAccessDetectionPhase.DynamicAccessKind.Reflection));
        innerRows.addAll(buildCallLocationRows(resourceCalls, DynamicAccessDetectionPhase.DynamicAccessKind.Resource));
        innerRows.addAll(buildCallLocationRows(foreignCalls, DynamicAccessDetectionPhase.DynamicAccessKind.Foreign));

        var detailsTable = new TableData(List.of(innerHeaders), innerRows, null, true, null);
        return new TableData.AccordionRowData(baseCells, true, baseCells.size(), detailsTable);
    }

    /**
     * Emits one accordion row per method from calls.getMethods(), in that order, each tagged with
     * the given kind and nesting its own table with one text row per call location of that method.
     * A method with no locations gets a nested table with headers only, and calls with no methods
     * yield an empty list that adds nothing to the details table.
     */
    private static List<TableData.RowData> buildCallLocationRows(DynamicAccessDetectionFeature.CallLocationsByMethod calls,
                    DynamicAccessDetectionPhase.DynamicAccessKind kind) {
        var rows = new ArrayList<TableData.RowData>();
        for (String methodName : calls.getMethods()) {
            List<TableData.CellData> cells = List.of(
                            new TableData.TextCellData(methodName),
                            new TableData.TextCellData(kind.toString(), "text-center"));

            var headers = new TableData.HeaderRowData(List.of(
                            new TableData.TextHeaderCellData("Call Location", null, null, true, TableData.HeaderCellData.SortType.STRING)));
            var locationRows = new ArrayList<TableData.RowData>();
            for (String callLocation : calls.getMethodCallLocations(methodName)) {
                locationRows.add(new TableData.RowData(List.of(new TableData.TextCellData(callLocation, null, null))));
            }
            var callLocationTable = new TableData(List.of(headers), locationRows, null, true, null);
            // The visible cells are the method name and the kind, and their count of two is passed
            // with the nested location table.
            rows.add(new TableData.AccordionRowData(cells, true, cells.size(), callLocationTable));
        }
        return rows;
    }

    /**
     * The table carries two header rows: a title row with the help text, above a single Origin
     * column header. Each unassociated file becomes one row holding a single link built from its
     * label and link; with no such files the table has only its headers.
     */
    public TableData buildUnassociatedTable() {
        var headers = new TableData.HeaderRowData(List.of(new TableData.TitleHeaderCellData("Unassociated Metadata", UNASSOCIATED_METADATA_HELP)));
        var columnHeaders = new TableData.HeaderRowData(List.of(
                        new TableData.TextHeaderCellData("Origin",
                                        null,
                                        null,
                                        true,
                                        TableData.HeaderCellData.SortType.STRING)));
        var rows = new ArrayList<TableData.RowData>();
        for (DynamicAccessReportData.MetadataFile unassociatedFile : unassociatedFiles) {
            var row = new TableData.RowData(List.of(new TableData.LinksCellData(List.of(unassociatedFile.label()), List.of(unassociatedFile.link()))));
            rows.add(row);
        }
        return new TableData(List.of(headers, columnHeaders), rows, "fixed-table", true, null);
    }

    /**
     * Labels and links come from two separate mapToList passes over the same set, and
     * LinksCellData pairs them by position. The pairing therefore depends on both passes visiting
     * the set in the same order.
     */
    private static TableData.LinksCellData buildLinksCell(Set<DynamicAccessReportData.MetadataFile> metadata) {
        return new TableData.LinksCellData(
                        DynamicAccessReportData.mapToList(metadata, DynamicAccessReportData.MetadataFile::label),
                        DynamicAccessReportData.mapToList(metadata, DynamicAccessReportData.MetadataFile::link),
                        "text-center");
    }
}
