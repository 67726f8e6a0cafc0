/*
 * Turns the registered embedded resources into a six-column report table (module, name, count,
 * origin, type and size) and attaches a raw JSON export of the same report. buildResourceTable
 * walks the exporter's entry list twice. The first pass sums every source size so the Size header
 * can show a total. The second pass emits rows through buildResourceRow: one per source of an
 * existing resource and a single row per missing one, each with its share of that total. The
 * header's filter values reuse the strings the rows put in the Origin and Type cells, so the two
 * stay matched through shared constants.
 */
package com.oracle.svm.enterprise.hosted.buildreport.data;

import com.oracle.graal.reporter.data.TableData;
import com.oracle.svm.hosted.ByteFormattingUtil;
import com.oracle.svm.hosted.EmbeddedResourceExporter;
import com.oracle.svm.hosted.EmbeddedResourcesInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.util.json.JsonWriter;

public final class EmbeddedResourceTable {

    /**
     * Shown in place of a null module, and also the value buildResourceRow checks before adding
     * the italic class, so a module literally named unnamed is italicized as well.
     */
    private static final String UNNAMED_MODULE = "unnamed";

    private static final String MODULE_HELP = """
                    <ul>
                        <li>Shows the resource module</li>
                        <li>Entries marked as <i>unnamed</i> are not from module</li>
                    </ul>
                    """;

    private static final String RESOURCE_NAME_HELP = """
                    <ul>
                        <li>Shows the resource name</li>
                        <li>Number in the brackets represents number of different resources with same name and module values</li>
                    </ul>
                    """;

    private static final String OCCURRENCES_HELP = """
                    <ul>
                        <li>Shows the number of occurrences for the particular resource</li>
                        <li>A number greater than one can indicate a problem, because it means that a resource was embedded multiple times</li>
                    </ul>
                    """;

    private static final String INJECTED_LABEL = "Injected";
    /**
     * Origin text of missing-resource rows; buildResourceRow compares against it to render a plain
     * text cell instead of a link.
     */
    private static final String NOT_AVAILABLE = "n/a";

    private static final String ORIGIN_HELP = """
                    <ul>
                        <li>Shows the resource location on the system</li>
                        <li>Entries marked as <i>Injected</i> were added programmatically</li>
                        <li>Browsers cannot open all types of resources (e.g. jars)</li>
                    </ul>
                    """;

    private static final String[] ORIGIN_FILTER_LABELS = {"Show injected resources"};
    private static final String[] ORIGIN_FILTER_HELP = {
                    "Shows resources registered programmatically through the GraalVM SDK, typically used by a framework to assist Native Image compilation."
    };

    /**
     * These type strings serve both as the icon name in each row's Type cell and as the filter
     * values in the Type header, so a row's icon and the header filter always agree.
     */
    private static final String DIRECTORY_TYPE = "directory";
    private static final String FILE_TYPE = "file";
    private static final String MISSING_TYPE = "missing";

    private static final String TYPE_HELP = """
                    <ul>
                        <li>
                            <span>Shows the resource type</span>
                            <ul>
                                <li><span class="directory"></span>: directory resource</div></li>
                                <li><span class="file"></span>: file resource</div></li>
                                <li><span class="missing"></span>: missing resource - was tried to be registered but does not exist on the system</div></li>
                            </ul>
                        </li>
                    </ul>
                    """;

    private static final String[] TYPE_FILTER_LABELS = {"Shows missing resources", "Shows directory resources"};
    private static final String[] TYPE_FILTER_HELP = {"Shows resources that failed to be registered because they were missing on the system.",
                    "Shows resources that represent a directory. These resources are typically small as they only contain the names of files and directories within that directory."
    };

    private static final String SIZE_HELP = "Shows the resource size. The size of directory resources depends on the size of all directory entry names.";

    /**
     * Source of the registered resources read by buildResourceTable; the JSON export does not use
     * it.
     */
    private final EmbeddedResourcesInfo resourcesInfo;

    public EmbeddedResourceTable(EmbeddedResourcesInfo resourcesInfo) {
        this.resourcesInfo = resourcesInfo;
    }

    /**
     * Builds one six-column row. The last argument makes the row visible; the filter switches in
     * the headers may reveal rows that are not.
     */
    private static TableData.RowData buildResourceRow(
                    String resourceModule,
                    String resourceName,
                    int sourcesCount,
                    String resourceOrigin,
                    String resourceType,
                    int resourceSize,
                    double resourcePercentage,
                    boolean visible) {
        // The origin cell depends on the source string: the literal INJECTED becomes a badge
        // labelled Injected, n/a becomes plain text, and any other value becomes a link whose text
        // and target are both the source. The cell order here must match the header order built in
        // buildResourceTable, or values land under the wrong column.
        return new TableData.RowData(List.of(
                        new TableData.TextCellData(resourceModule, "resource-module text-truncate" + (resourceModule.equals(UNNAMED_MODULE) ? " text-italic" : "")),
                        new TableData.TextCellData(resourceName, "resource-name text-truncate"),
                        new TableData.TextCellData(Integer.toString(sourcesCount), "resource-occurrences"),
                        resourceOrigin.equals("INJECTED") ? new TableData.BadgesCellData(List.of(INJECTED_LABEL))
                                        : resourceOrigin.equals(NOT_AVAILABLE) ? new TableData.TextCellData(resourceOrigin, "resource-origin")
                                                        : new TableData.LinksCellData(List.of(resourceOrigin), List.of(resourceOrigin), "resource-origin text-truncate"),
                        new TableData.IconCellData(resourceType, "resource-type text-center"),
                        new TableData.SizeCellData(ByteFormattingUtil.bytesToHuman(resourceSize), resourcePercentage)),
                        visible);
    }

    /**
     * Writes the exporter's whole report through a JsonWriter into an in-memory buffer and returns
     * it as a string; it takes no input from resourcesInfo, and any IOException goes to the
     * caller.
     */
    private static String exportJsonReport() throws IOException {
        StringWriter jsonWriter = new StringWriter();
        EmbeddedResourceExporter.printReport(new JsonWriter(jsonWriter));
        return jsonWriter.toString();
    }

    public TableData buildResourceTable() {
        // The total must be complete before any row is built, because every row's percentage
        // divides by it; it sums every source pair of every entry, injected and directory ones
        // included.
        var reportEntries = EmbeddedResourceExporter.getResourceReportEntryList(resourcesInfo.getRegisteredResources());
        int totalResourcesSize = 0;
        for (EmbeddedResourceExporter.ResourceReportEntry entry : reportEntries) {
            for (EmbeddedResourceExporter.SourceSizePair pair : entry.entries()) {
                totalResourcesSize += pair.size();
            }
        }
        // Header cells follow the same order as buildResourceRow's cells. The Origin and Type
        // headers add filters: each filter value array lines up by position with its label and
        // help arrays, and holds the exact text the rows put in that column (the Injected badge,
        // the missing and directory icons).
        var header = new TableData.HeaderRowData(List.of(
                        new TableData.TextHeaderCellData("Module",
                                        null,
                                        MODULE_HELP,
                                        true,
                                        TableData.HeaderCellData.SortType.STRING),
                        new TableData.TextHeaderCellData("Name", null, RESOURCE_NAME_HELP, true, TableData.HeaderCellData.SortType.STRING),
                        new TableData.TextHeaderCellData("Count",
                                        null,
                                        OCCURRENCES_HELP,
                                        true,
                                        TableData.HeaderCellData.SortType.NUMBER),
                        new TableData.TextHeaderCellData("Origin",
                                        null,
                                        ORIGIN_HELP,
                                        true,
                                        TableData.HeaderCellData.SortType.STRING,
                                        true,
                                        new String[]{INJECTED_LABEL},
                                        ORIGIN_FILTER_LABELS,
                                        ORIGIN_FILTER_HELP),
                        new TableData.TextHeaderCellData("Type",
                                        "text-center",
                                        TYPE_HELP,
                                        true,
                                        TableData.HeaderCellData.SortType.STRING,
                                        true,
                                        new String[]{MISSING_TYPE, DIRECTORY_TYPE},
                                        TYPE_FILTER_LABELS,
                                        TYPE_FILTER_HELP),
                        new TableData.TotalHeaderCellData("Size",
                                        ByteFormattingUtil.bytesToHuman(totalResourcesSize),
                                        "text-end",
                                        SIZE_HELP,
                                        true)));

        var rows = new ArrayList<TableData.RowData>();
        for (EmbeddedResourceExporter.ResourceReportEntry entry : reportEntries) {
            // Null modules become unnamed here, so buildResourceRow can call equals on the module
            // without a null check.
            String module = entry.module() != null ? entry.module() : UNNAMED_MODULE;
            String name = entry.resourceName();
            // A missing resource always gets exactly one row, with count 1, origin n/a, size 0 and
            // a 0 percentage, and it is not visible until its filter reveals it.
            if (entry.isMissing()) {
                rows.add(buildResourceRow(module, name, 1, NOT_AVAILABLE, MISSING_TYPE, 0, 0, false));
            } else {
                for (EmbeddedResourceExporter.SourceSizePair pair : entry.entries()) {
                    String source = pair.source();
                    // The raw source marker is the uppercase INJECTED string, while Injected is
                    // only the badge text; directory comes from the entry, so every source row of
                    // one entry has the same type.
                    boolean injected = source.equals("INJECTED");
                    boolean directory = entry.isDirectory();
                    // With sources of 300 and 100 bytes and a total of 1000, the rows show 30.0
                    // and 10.0 percent; if every size is zero this is 0.0 / 0 in double arithmetic
                    // and yields NaN rather than throwing.
                    double resourcePercentage = 100.0 * pair.size() / totalResourcesSize;
                    // Each source row repeats the entry's source count, so duplicates show the
                    // same count on every row. Only rows that are neither injected nor directories
                    // are visible.
                    rows.add(buildResourceRow(module, name, entry.entries().size(), source, directory ? DIRECTORY_TYPE : FILE_TYPE, pair.size(), resourcePercentage, !injected && !directory));
                }
            }
        }

        // Starts as null, so a failed export still leaves a defined value to pass to the TableData
        // constructor.
        String rawData = null;
        try {
            rawData = exportJsonReport();
        } catch (IOException _) {
            // the table is then built without raw data
        }
        return new TableData(List.of(header), rows, null, true, rawData);
    }
}
