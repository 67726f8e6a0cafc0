/*
 * Builds the build report's resource table from the resources registered for embedding in the
 * image. getTableData fetches the report entries once and sums every entry's size into one total,
 * which feeds both the header total and each row's percentage. It then emits one row per embedded
 * entry, or one row per missing resource, through createResourceRow. Rows for injected, directory
 * and missing resources start hidden, and the header's Origin and Type filters carry exactly the
 * cell values those rows show. The full resource report is also serialized to JSON and attached to
 * the table.
 */
package com.oracle.svm.enterprise.hosted.buildreport.data;

import com.oracle.graal.reporter.data.TableData;
import com.oracle.svm.core.util.ByteFormattingUtil;
import com.oracle.svm.hosted.EmbeddedResourceExporter;
import com.oracle.svm.hosted.EmbeddedResourcesInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.util.json.JsonWriter;

public final class ResourcesData {
    /**
     * Replaces a null module so the module cell is never empty; createResourceRow compares against
     * this value to decide whether to add the italic class.
     */
    private static final String UNNAMED_MODULE = "unnamed";
    private static final String MODULE_TOOLTIP = "<ul>\n" +
                    "    <li>Shows the resource module</li>\n" +
                    "    <li>Entries marked as <i>" + UNNAMED_MODULE + "</i> are not from module</li>\n" +
                    "</ul>\n";
    private static final String NAME_TOOLTIP = "<ul>\n" +
                    "    <li>Shows the resource name</li>\n" +
                    "    <li>Number in the brackets represents number of different resources with same name and module values</li>\n" +
                    "</ul>\n";
    private static final String COUNT_TOOLTIP = "<ul>\n" +
                    "    <li>Shows the number of occurrences for the particular resource</li>\n" +
                    "    <li>A number greater than one can indicate a problem, because it means that a resource was embedded multiple times</li>\n" +
                    "</ul>\n";

    /**
     * Display text for the raw source value "INJECTED". The Origin filter matches this display
     * text, not the raw value.
     */
    private static final String INJECTED_ORIGIN = "Injected";
    private static final String NA_ORIGIN = "n/a";
    private static final String ORIGIN_TOOLTIP = "<ul>\n" +
                    "    <li>Shows the resource location on the system</li>\n" +
                    "    <li>Entries marked as <i>" + INJECTED_ORIGIN + "</i> were added programmatically</li>\n" +
                    "    <li>Browsers cannot open all types of resources (e.g. jars)</li>\n" +
                    "</ul>\n";
    private static final String[] ORIGIN_FILTER_NAMES = {"Show injected resources"};
    private static final String[] ORIGIN_FILTER_TOOLTIPS = {"Shows resources registered programmatically through the GraalVM SDK, typically used by a framework to assist Native Image compilation."};

    /**
     * These three strings are used as the type icon cell values, as the CSS classes in the tooltip
     * legend and as the Type filter values, so they must stay identical across all three uses.
     */
    private static final String DIRECTORY_TYPE = "directory";
    private static final String FILE_TYPE = "file";
    private static final String MISSING_TYPE = "missing";
    private static final String TYPE_TOOLTIP = "<ul>\n" +
                    "    <li>\n" +
                    "        <span>Shows the resource type</span>\n" +
                    "        <ul>\n" +
                    "            <li><span class=\"" + DIRECTORY_TYPE + "\"></span>: directory resource</div></li>\n" +
                    "            <li><span class=\"" + FILE_TYPE + "\"></span>: file resource</div></li>\n" +
                    "            <li><span class=\"" + MISSING_TYPE + "\"></span>: missing resource - was tried to be registered but does not exist on the system</div></li>\n" +
                    "        </ul>\n" +
                    "    </li>\n" +
                    "</ul>\n";
    private static final String[] TYPE_FILTER_NAMES = {"Shows missing resources", "Shows directory resources"};
    private static final String[] TYPE_FILTER_TOOLTIPS = {"Shows resources that failed to be registered because they were missing on the system.",
                    "Shows resources that represent a directory. These resources are typically small as they only contain the names of files and directories within that directory."};
    private static final String SIZE_TOOLTIP = "Shows the resource size. The size of directory resources depends on the size of all directory entry names.";

    /**
     * getTableData reads the registered resources from this on every call.
     */
    private final EmbeddedResourcesInfo embeddedResourcesInfo;

    public ResourcesData(EmbeddedResourcesInfo embeddedResourcesInfo) {
        this.embeddedResourcesInfo = embeddedResourcesInfo;
    }

    /**
     * The cell order here must match the six header cells built in getTableData. Origin becomes
     * one of three cell kinds: the raw value "INJECTED" becomes an "Injected" badge, "n/a" stays
     * plain text, and any other value becomes a link cell with the origin in both lists. Size is
     * formatted for humans, while sizePercentage is passed unchanged.
     */
    private static TableData.RowData createResourceRow(String module, String name, int occurrences, String origin, String type, int size, double sizePercentage, boolean visible) {
        return new TableData.RowData(List.of(
                        new TableData.TextCellData(module, "resource-module text-truncate" + (module.equals(UNNAMED_MODULE) ? " text-italic" : "")),
                        new TableData.TextCellData(name, "resource-name text-truncate"),
                        new TableData.TextCellData(Integer.toString(occurrences), "resource-occurrences"),
                        origin.equals("INJECTED")
                                        ? new TableData.BadgesCellData(List.of(INJECTED_ORIGIN))
                                        : origin.equals(NA_ORIGIN) ? new TableData.TextCellData(origin, "resource-origin")
                                                        : new TableData.LinksCellData(List.of(origin), List.of(origin), "resource-origin text-truncate"),
                        new TableData.IconCellData(type, "resource-type text-center"),
                        new TableData.SizeCellData(ByteFormattingUtil.bytesToHuman(size), sizePercentage)),
                        visible);
    }

    /**
     * Writes the exporter's full resource report into an in-memory writer and returns the
     * accumulated text. An IOException from the export propagates to the caller.
     */
    private static String getResourcesJson() throws IOException {
        StringWriter writer = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(writer);
        EmbeddedResourceExporter.printReport(jsonWriter);
        return writer.toString();
    }

    public TableData getTableData() {
        List<EmbeddedResourceExporter.ResourceReportEntry> resources = EmbeddedResourceExporter.getResourceReportEntryList(embeddedResourcesInfo.getRegisteredResources());
        // Sums the sizes of all entries of all resources, so a resource embedded from two sources
        // counts twice in the total.
        int totalSize = 0;
        for (EmbeddedResourceExporter.ResourceReportEntry resource : resources) {
            for (EmbeddedResourceExporter.SourceSizePair entry : resource.entries()) {
                totalSize += entry.size();
            }
        }

        // Six columns in the same order as createResourceRow's cells. Only Origin and Type take
        // filter values, and Size shows the total computed above.
        TableData.HeaderRowData headerRow = new TableData.HeaderRowData(List.of(
                        new TableData.TextHeaderCellData("Module", null, MODULE_TOOLTIP, true, TableData.HeaderCellData.SortType.STRING),
                        new TableData.TextHeaderCellData("Name", null, NAME_TOOLTIP, true, TableData.HeaderCellData.SortType.STRING),
                        new TableData.TextHeaderCellData("Count", null, COUNT_TOOLTIP, true, TableData.HeaderCellData.SortType.NUMBER),
                        new TableData.TextHeaderCellData("Origin", null, ORIGIN_TOOLTIP, true, TableData.HeaderCellData.SortType.STRING, true, new String[]{INJECTED_ORIGIN}, ORIGIN_FILTER_NAMES,
                                        ORIGIN_FILTER_TOOLTIPS),
                        new TableData.TextHeaderCellData("Type", "text-center", TYPE_TOOLTIP, true, TableData.HeaderCellData.SortType.STRING, true, new String[]{MISSING_TYPE, DIRECTORY_TYPE},
                                        TYPE_FILTER_NAMES, TYPE_FILTER_TOOLTIPS),
                        new TableData.TotalHeaderCellData("Size", ByteFormattingUtil.bytesToHuman(totalSize), "text-end", SIZE_TOOLTIP, true)));

        List<TableData.RowData> bodyRows = new ArrayList<>();
        for (EmbeddedResourceExporter.ResourceReportEntry resource : resources) {
            // A resource with a null module is listed under "unnamed".
            String module = resource.module() != null ? resource.module() : UNNAMED_MODULE;
            String name = resource.resourceName();

            // A missing resource yields one hidden row with count 1, origin n/a, size 0 and zero
            // percent, and its entries are never read.
            if (resource.isMissing()) {
                bodyRows.add(createResourceRow(module, name, 1, NA_ORIGIN, MISSING_TYPE, 0, 0, false));
                continue;
            }
            for (EmbeddedResourceExporter.SourceSizePair entry : resource.entries()) {
                String origin = entry.source();
                boolean isInjected = origin.equals("INJECTED");
                boolean isDirectory = resource.isDirectory();
                // Each entry's share of the grand total: entries of 300 and 700 bytes give a total
                // of 1000, so the first row shows 30.0 and the second 70.0.
                double sizePercentage = (100.0 * entry.size()) / totalSize;
                // The count is the resource's number of entries, repeated on each of its rows, so
                // a resource embedded from two sources yields two rows that both show 2. A row
                // stays visible only if it is neither injected nor a directory.
                bodyRows.add(createResourceRow(module, name, resource.entries().size(), origin, isDirectory ? DIRECTORY_TYPE : FILE_TYPE, entry.size(), sizePercentage,
                                !(isInjected || isDirectory)));
            }
        }

        // If serialization fails, the JSON stays null and the table is still returned without it.
        String resourcesJson = null;
        try {
            resourcesJson = getResourcesJson();
        } catch (IOException ignored) {
        }

        return new TableData(List.of(headerRow), bodyRows, null, true, resourcesJson);
    }
}
