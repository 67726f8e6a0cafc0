package com.oracle.svm.enterprise.hosted.buildreport.data;

import com.oracle.graal.reporter.data.TableData;
import com.oracle.graal.reporter.data.TableData.AccordionRowData;
import com.oracle.graal.reporter.data.TableData.CellData;
import com.oracle.graal.reporter.data.TableData.HeaderCellData;
import com.oracle.graal.reporter.data.TableData.HeaderRowData;
import com.oracle.graal.reporter.data.TableData.IconCellData;
import com.oracle.graal.reporter.data.TableData.LinksCellData;
import com.oracle.graal.reporter.data.TableData.RowData;
import com.oracle.graal.reporter.data.TableData.TextCellData;
import com.oracle.graal.reporter.data.TableData.TextHeaderCellData;
import com.oracle.graal.reporter.data.TableData.TitleHeaderCellData;
import com.oracle.svm.enterprise.hosted.DynamicAccessReporterFeature;
import com.oracle.svm.hosted.DynamicAccessDetectionSupport;
import com.oracle.svm.hosted.DynamicAccessMethodLookupSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Main Report table data:
 * <ul>
 *     <li>Column 1: Name of the report entry</li>
 *     <li>Column 2: A warning icon if the report entry needs further investigation</li>
 *     <li>Column 3: Reflection calls for this Entry </li>
 *     <li>Column 4: Resource calls for this Entry</li>
 *     <li>Column 5: Foreign calls for this Entry</li>
 *     <li>Column 6: Associated Reachability Metadata for this Entry</li>
 *</ul>
 * Rows:
 * <ol>
 *     <li>report entries without calls (no reflection, resource or foreign calls) will be simple table rows.</li>
 *     <li>report entries with calls will be expandable (accordion-like) rows with contents</li>
 * </ol>
 */
public final class DynamicAccessData {
    /**
     * The HTML in these tooltips is passed as-is into the header cells, so it is expected to be
     * rendered as markup rather than escaped text.
     */
    private static final String NEEDS_INVESTIGATION_TOOLTIP =
                    "<ul>\n" +

                    "    <li>Indicates whether the entry may require further investigation based on the following criteria:</li>\n" +

                    "</ul>\n" +

                    "<ol>\n" +

                    "    <li>If no calls have been detected for the entry, no further investigation is needed.</li>\n" +
                    "    <li>If another entry provides metadata for this entry, no further investigation is needed.</li>\n" +
                    "    <li>If the entry includes a <code>native-image.properties</code> or <code>reachability-metadata.json</code> file,\n" +
                    "        or has these files externally provided, no further investigation is needed.</li>\n" +
                    "    <li>If the entry has an integrated configuration or externally provided metadata (e.g., <code>reflect-config.json</code>)\n" +
                    "        for every detected dynamic access kind, no further investigation is needed.</li>\n" +
                    "    <li>If none of the above conditions are met, the entry requires further investigation.</li>\n" +
                    "</ol>\n" +

                    "";

    private static final String ENTRY_NAME_TOOLTIP =
                    "<ul>\n" +
                    "    <li>Shows the name of the entry.</li>\n" +
                    "</ul>\n" +
                    "";

    private static final String REFLECTION_CALLS_TOOLTIP =
                    "<ul>\n" +
                    "    <li>Shows the total number of detected reflective calls for the entry.</li>\n" +
                    "    <li>If the count is greater than zero, the row can be clicked to view the associated call locations.</li>\n" +
                    "</ul>\n" +
                    "";

    private static final String RESOURCE_CALLS_TOOLTIP =
                    "<ul>\n" +
                    "    <li>Shows the total number of detected resource calls for the entry.</li>\n" +
                    "    <li>If the count is greater than zero, the row can be clicked to view the associated call locations.</li>\n" +
                    "</ul>\n" +
                    "";

    private static final String FOREIGN_CALLS_TOOLTIP =
                    "<ul>\n" +
                    "    <li>Shows the total number of detected foreign calls for the entry.</li>\n" +
                    "    <li>If the count is greater than zero, the row can be clicked to view the associated call locations.</li>\n" +
                    "</ul>\n" +
                    "";

    private static final String METADATA_TOOLTIP =
                    "<ul>\n" +
                    "    <li>Shows metadata files correlated with the entry.</li>\n" +
                    "    <li>Includes built-in features, metadata files matched via GAV coordinates (when available),\n" +
                    "        and any source entries that act as metadata providers for this entry.</li>\n" +
                    "    <li>If the entry is a directory, each feature can be clicked to view its contents.</li>\n" +
                    "    <li>If the entry is a JAR, clicking on a feature lead to the containing JAR.</li>\n" +
                    "    <li>Entries beginning with \"community\" are sourced from the\n" +
                    "        <a href=\"https://github.com/oracle/graalvm-reachability-metadata\" target=\"_blank\">\n" +
                    "            reachability metadata repository</a>.\n" +
                    "        Clicking on them opens the corresponding page in the repository.\n" +
                    "    </li>\n" +
                    "</ul>\n" +
                    "";


    private static final String UNASSOCIATED_METADATA_TOOLTIP =
                    "<ul>\n" +
                    "    <li>Displays the paths of all provided metadata files that failed to match to any source entry.</li>\n" +
                    "</ul>\n" +
                    "";

    private final List<DynamicAccessReporterFeature.DynamicAccessReportEntry> dynamicAccessReportEntries;
    private final List<DynamicAccessReporterFeature.MetadataFileEntry> unassociatedMetadata;

    public DynamicAccessData(DynamicAccessReporterFeature dynamicAccessReporterFeature) {
        // Both lists are taken from the feature once, at construction; the table methods only read
        // these references.
        this.dynamicAccessReportEntries = dynamicAccessReporterFeature.getDynamicAccessReportEntryList();
        this.unassociatedMetadata = dynamicAccessReporterFeature.getUnassociatedMetadataList();
    }


    /**
     * Generates the data structure for the Main Report Table.
     *
     * @return the table data containing one row per report entry
     */
    public TableData getMainTableData() {
        HeaderCellData entryNameCell = new TextHeaderCellData("Entry Name", null, ENTRY_NAME_TOOLTIP, true, HeaderCellData.SortType.STRING);
        // This column sorts as a string, so the warning icon and the empty text cell are ordered
        // by their string form, not by a flag.
        HeaderCellData needsInvestigationCell = new TextHeaderCellData("Needs Investigation", "text-center", NEEDS_INVESTIGATION_TOOLTIP, true, HeaderCellData.SortType.STRING);
        HeaderCellData reflectionCallsCell = new TextHeaderCellData("Reflection Calls", "text-center", REFLECTION_CALLS_TOOLTIP, true, HeaderCellData.SortType.NUMBER);
        HeaderCellData resourceCallsCell = new TextHeaderCellData("Resource Calls", "text-center", RESOURCE_CALLS_TOOLTIP, true, HeaderCellData.SortType.NUMBER);
        HeaderCellData foreignCallsCell = new TextHeaderCellData("Foreign Calls", "text-center", FOREIGN_CALLS_TOOLTIP, true, HeaderCellData.SortType.NUMBER);
        HeaderCellData metadataCell = new TextHeaderCellData("Reachability Metadata", "text-center", METADATA_TOOLTIP, true, HeaderCellData.SortType.STRING);

        var headerRow = new HeaderRowData(List.of(entryNameCell, needsInvestigationCell, reflectionCallsCell, resourceCallsCell,
                        foreignCallsCell, metadataCell));

        List<RowData> bodyRows = new ArrayList<>();
        // An empty entry list produces a table with the header row and no body rows.
        for (var reportEntry : this.dynamicAccessReportEntries) {
            // Create cells for the current report entry
            List<CellData> cells = List.of(
                            new TextCellData(reportEntry.name()),
                            reportEntry.needsInvestigation()
                                            ? new IconCellData("warning", "text-center")
                                            : new TextCellData("", "text-center"),
                            new TextCellData(String.valueOf(reportEntry.reflectionCallCount()), "text-center"),
                            new TextCellData(String.valueOf(reportEntry.resourceCallCount()), "text-center"),
                            new TextCellData(String.valueOf(reportEntry.foreignCallCount()), "text-center"),
                            // If the entry does not have any configurations, set the cell content to "missing" icon
                            reportEntry.metadata().isEmpty()
                                            ? new IconCellData("missing", "text-center")
                                            : createConfigurationLinksData(reportEntry.metadata())
            );

            // If there are no calls for the entry, just a simple row with the entry-specific data. Otherwise, a detailed one.
            if (reportEntry.reflectionCallCount() == 0 && reportEntry.resourceCallCount() == 0 && reportEntry.foreignCallCount() == 0) {
                // Only entries with no reflection, resource or foreign calls get a plain row, so
                // every accordion row has at least one call to expand into.
                bodyRows.add(new RowData(cells));
            } else {
                // An entry with any nonzero count becomes an accordion row whose inner table lists
                // method signatures for all three access kinds, including kinds whose count is
                // zero.
                bodyRows.add(createNestedAccordionRows(reportEntry, cells));
            }
        }

        // The main table has a single header row and one body row per report entry, in the order
        // the feature's list provides them.
        return new TableData(List.of(headerRow), bodyRows, "fixed-table", true, null);
    }

    /**
     * Generates the data structure for the accordion-like body rows (wrapped around {@link TableData} like all other rows)
     *
     * @param reportEntry   the report entry whose calls are shown
     * @param topLevelCells the cells of the row
     * @return the created row
     */
    private static AccordionRowData createNestedAccordionRows(DynamicAccessReporterFeature.DynamicAccessReportEntry reportEntry, List<CellData> topLevelCells) {
        DynamicAccessDetectionSupport.CallLocationsByMethod reflectionCalls = reportEntry.reflectionCalls();
        DynamicAccessDetectionSupport.CallLocationsByMethod resourceCalls = reportEntry.resourceCalls();
        DynamicAccessDetectionSupport.CallLocationsByMethod foreignCalls = reportEntry.foreignCalls();

        // Main header entities
        HeaderRowData mainHeaderRow = new HeaderRowData(List.of(
                        new TextHeaderCellData("Method Signature", null, null, true, HeaderCellData.SortType.STRING),
                        new TextHeaderCellData("Dynamic Access Kind", "text-center", null, true, HeaderCellData.SortType.STRING)
        ));

        // Main content entities
        List<RowData> contentBodyRows = new ArrayList<>();
        // Rows are appended by kind in a fixed order, reflection then resource then foreign, and
        // this order is the initial order of the inner table before any sorting.
        contentBodyRows.addAll(createInnerAccordionRows(reflectionCalls, DynamicAccessMethodLookupSupport.DynamicAccessKind.Reflection));
        contentBodyRows.addAll(createInnerAccordionRows(resourceCalls, DynamicAccessMethodLookupSupport.DynamicAccessKind.Resource));
        contentBodyRows.addAll(createInnerAccordionRows(foreignCalls, DynamicAccessMethodLookupSupport.DynamicAccessKind.Foreign));

        TableData contentTable = new TableData(
                        List.of(mainHeaderRow),
                        contentBodyRows,
                        null,
                        true,
                        null
        );

        // The colspan is the number of top-level cells, so the expanded content spans the full
        // width of the six-column main table.
        return new AccordionRowData(topLevelCells, true, topLevelCells.size(), contentTable);
    }

    /**
     * Generates inner accordion rows (wrapped around {@link TableData} as every other row) for the specified {@link DynamicAccessDetectionSupport.CallLocationsByMethod} and access kind
     *
     * @param calls      the mapped calls of the report entry
     * @param accessKind the access kind of the calls
     * @return the list of created rows
     */
    private static List<RowData> createInnerAccordionRows(DynamicAccessDetectionSupport.CallLocationsByMethod calls, DynamicAccessMethodLookupSupport.DynamicAccessKind accessKind) {
        List<RowData> rows = new ArrayList<>();

        // Each method signature yields one expandable row. An empty call map yields an empty list,
        // so a kind with no calls adds nothing to the parent table.
        for (String methodSignature : calls.getMethods()) {
            // Top-level info-row, clicking on which expands more info on elements
            List<CellData> innerCells = List.of(
                            new TextCellData(methodSignature),
                            new TextCellData(accessKind.toString(), "text-center")
            );

            // Inner content table structure -> each inner row will be row data for the inner table
            HeaderRowData innerHeaderRow = new HeaderRowData(List.of(
                            new TextHeaderCellData("Call Location", null, null, true, HeaderCellData.SortType.STRING)
            ));
            List<RowData> innerContentBodyRows = new ArrayList<>();
            // Each call location becomes a one-cell row in the nested table under its method
            // signature.
            for (String methodCall : calls.getMethodCallLocations(methodSignature)) {
                innerContentBodyRows.add(new RowData(
                                List.of(
                                                new TextCellData(methodCall, null, null)
                                )
                ));
            }

            // Create inner content table data
            TableData innerContentTable = new TableData(
                            List.of(innerHeaderRow),
                            innerContentBodyRows,
                            null,
                            true,
                            null
            );

            // Create row with the content table data
            rows.add(new AccordionRowData(innerCells, true, innerCells.size(), innerContentTable));
        }
        return rows;
    }

    /**
     * Generates the data structure for the separate Unassociated Metadata Table.
     *
     * @return the table data containing the list of unassociated metadata with its origin
     */
    public TableData getUnassociatedMetadataTableData() {
        // Create entities
        var originCell = new TextHeaderCellData("Origin", null, null, true, HeaderCellData.SortType.STRING);
        var titleRow = new HeaderRowData(List.of(
                        new TitleHeaderCellData("Unassociated Metadata", UNASSOCIATED_METADATA_TOOLTIP)
        ));
        var headerRow = new HeaderRowData(List.of(originCell));

        // Create rows
        List<RowData> bodyRows = new ArrayList<>();
        // Each unassociated metadata file gets one row; its file name is the link text and its
        // origin is the link target.
        for (var unassociatedMetadataEntry : unassociatedMetadata) {
            bodyRows.add(new RowData(List.of(
                            new LinksCellData(
                                            List.of(unassociatedMetadataEntry.fileName()),
                                            List.of(unassociatedMetadataEntry.origin())
                            )
            )));
        }

        // The title row sits above the column header row, so this table has two header rows where
        // the main table has one.
        return new TableData(List.of(titleRow, headerRow), bodyRows, "fixed-table", true, null);
    }


    /**
     * Generates a {@link LinksCellData} instance to represent metadata file names and their origins.
     *
     * @param configurationLinks represents containing objects of {@link DynamicAccessReporterFeature.MetadataFileEntry}
     * @return the organised info based on the input
     */
    private static LinksCellData createConfigurationLinksData(Set<DynamicAccessReporterFeature.MetadataFileEntry> configurationLinks) {
        // The names and origins are extracted by two separate calls over the same set. The links
        // cell pairs them by index, so both lists are assumed to come out in the same order.
        return new LinksCellData(
                        DynamicAccessReporterFeature.extractMetadataFilesAttributes(configurationLinks, DynamicAccessReporterFeature.MetadataFileEntry::fileName),
                        DynamicAccessReporterFeature.extractMetadataFilesAttributes(configurationLinks, DynamicAccessReporterFeature.MetadataFileEntry::origin),
                        "text-center"
        );
    }
}
