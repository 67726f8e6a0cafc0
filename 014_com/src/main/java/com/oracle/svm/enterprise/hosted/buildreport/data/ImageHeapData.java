/*
 * Builds the image heap breakdown table for the build report: a header row whose size column
 * carries the human-readable total heap size, then one body row per breakdown entry in the order
 * the provider returns them. Each row renders the entry label to HTML through the nested link
 * strategy, shows the entry's partitions as badges, its object count, and its size with its share
 * of the total heap. The provider is only stored by the constructor and is read when getTableData
 * runs.
 */
package com.oracle.svm.enterprise.hosted.buildreport.data;

import static com.oracle.svm.core.util.ByteFormattingUtil.bytesToHuman;

import com.oracle.graal.reporter.data.TableData;
import com.oracle.graal.reporter.data.TableData.BadgesCellData;
import com.oracle.graal.reporter.data.TableData.CellData;
import com.oracle.graal.reporter.data.TableData.HeaderCellData;
import com.oracle.graal.reporter.data.TableData.HeaderRowData;
import com.oracle.graal.reporter.data.TableData.RawCellData;
import com.oracle.graal.reporter.data.TableData.RowData;
import com.oracle.graal.reporter.data.TableData.SizeCellData;
import com.oracle.graal.reporter.data.TableData.TextCellData;
import com.oracle.graal.reporter.data.TableData.TextHeaderCellData;
import com.oracle.graal.reporter.data.TableData.TotalHeaderCellData;
import com.oracle.svm.core.image.ImageHeapPartition;
import com.oracle.svm.hosted.HeapBreakdownProvider;
import com.oracle.svm.hosted.ProgressReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Image heap breakdown table data:
 * <ul>
 * <li>Column 1: Name of the breakdown entry (a group of image heap objects)</li>
 * <li>Column 2: A list of partition names the object group belongs to</li>
 * <li>Column 3: Count of objects</li>
 * <li>Column 4: Object group size in human readable format and its percentage of the total heap size</li>
 * </ul>
 */
public final class ImageHeapData {
    /**
     * Tooltip for the Partition(s) header; it distinguishes read-only and writable partitions,
     * which createPartitionsCell marks with two separate badge classes.
     */
    private static final String PARTITIONS_TOOLTIP = """
            Partitions represent distinct parts of the image heap that contain objects that serve specific purpose.<br />
            A partition can either be read-only (colored grey) or writable (colored blue).<br />
            Additionally, partitions differ depending on the specific garbage collector being used in the application.
            """;

    private final HeapBreakdownProvider heapBreakdownProvider;

    public ImageHeapData(HeapBreakdownProvider heapBreakdownProvider) {
        this.heapBreakdownProvider = heapBreakdownProvider;
    }

    public TableData getTableData() {

        // Read once and used both for the header total and as the divisor of every row's
        // percentage, e.g. an entry of 2 MB in an 8 MB heap gives 100.0 * 2 / 8 = 25.0; the
        // division is floating-point, so a zero total yields NaN or Infinity instead of throwing.
        long totalSize = this.heapBreakdownProvider.getTotalHeapSize();
        HeaderRowData headerRow = new HeaderRowData(List.of(
                        new TextHeaderCellData("Object types", null, null, true, HeaderCellData.SortType.STRING),
                        new TextHeaderCellData("Partition(s)", null, PARTITIONS_TOOLTIP, true, HeaderCellData.SortType.STRING),
                        new TextHeaderCellData("Count", "text-center", null, true, HeaderCellData.SortType.NUMBER),
                        new TotalHeaderCellData("Size", bytesToHuman(totalSize), null, null, true)
        ));

        List<RowData> bodyRows = new ArrayList<>();
        // A single strategy instance serves every row, since it keeps no state between calls.
        HtmlStrategy htmlStrategy = new HtmlStrategy();
        // Fetched once outside the loop and handed to each entry's getPartitions, which picks the
        // partitions for that entry.
        ImageHeapPartition[] allImageHeapPartitions = this.heapBreakdownProvider.getAllImageHeapPartitions();
        for (HeapBreakdownProvider.HeapBreakdownEntry entry : this.heapBreakdownProvider.getSortedBreakdownEntries()) {

            long entrySize = entry.getByteSize();
            double sizePercentage = 100.0 * entrySize / totalSize;
            // The label is rendered to an HTML string, so it goes into a raw cell rather than a
            // text cell like the other columns.
            RowData entryRow = new RowData(List.of(
                            new RawCellData(entry.getLabel().renderToString(htmlStrategy), "breakdown-item-name text-truncate"),
                            createPartitionsCell(entry.getPartitions(allImageHeapPartitions)),
                            new TextCellData(Long.toString(entry.getCount()), "text-center"),
                            new SizeCellData(bytesToHuman(entrySize), sizePercentage)
            ));
            bodyRows.add(entryRow);
        }

        return new TableData(List.of(headerRow), bodyRows, null, true, null);
    }

    /**
     * Generates the badges cell containing partition names and colors (read-only or writable).
     *
     * @return the created {@link CellData}
     */
    private static CellData createPartitionsCell(ImageHeapPartition[] partitions) {
        // An entry without partitions gets a plain "n/a" text cell instead of an empty badge list.
        if (partitions.length == 0) {
            return new TextCellData("n/a");
        } else {
            List<String> partitionLabels = new ArrayList<>();
            List<String> partitionClasses = new ArrayList<>();
            // Labels and classes are appended in the same order, so index i of both lists
            // describes the same partition.
            for (ImageHeapPartition partition : partitions) {
                partitionLabels.add(partition.getName());
                partitionClasses.add(partition.isWritable() ? "writable-partition-badge" : "read-only-partition-badge");
            }
            return new BadgesCellData(partitionLabels, partitionClasses);
        }
    }

    /**
     * Link strategy that renders links as HTML anchors opening in a new browser tab, used while
     * rendering breakdown labels.
     */
    private static final class HtmlStrategy implements ProgressReporter.LinkStrategy {
        static final String LINK_FORMAT = "<a href=\"%s\" target=\"_blank\">%s</a>";

        @Override
        public void link(ProgressReporter.AbstractPrinter<?> printer, String text, String url) {
            // The url fills the first placeholder of LINK_FORMAT (the href) and the text the
            // second (the anchor body).
            printer.a(String.format(LINK_FORMAT, url, text));
        }

        @Override
        public String asDocLink(String text, String htmlAnchor) {
            // The anchor is concatenated directly onto the page address, so htmlAnchor has to
            // carry its own leading '#' to form a valid fragment link.
            String buildOutputPage = "https://github.com/oracle/graal/blob/master/docs/reference-manual/native-image/BuildOutput.md";
            return String.format(LINK_FORMAT, buildOutputPage + htmlAnchor, text);
        }
    }

}
