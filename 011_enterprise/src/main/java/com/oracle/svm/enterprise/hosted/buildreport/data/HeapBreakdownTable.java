/*
 * Builds a three-column table of image heap object types with their counts and sizes, taken from a
 * HeapBreakdownProvider. The provider's total heap size feeds both the Size header total and each
 * row's percentage, and rows keep the provider's sorted entry order. Entry labels are rendered to
 * HTML through the nested link strategy, which wraps names in anchors that open in a new tab.
 */
package com.oracle.svm.enterprise.hosted.buildreport.data;

import com.oracle.graal.reporter.data.TableData;
import com.oracle.svm.hosted.ByteFormattingUtil;
import com.oracle.svm.hosted.HeapBreakdownProvider;
import com.oracle.svm.hosted.ProgressReporter;

import java.util.ArrayList;
import java.util.List;

public final class HeapBreakdownTable {

    private final HeapBreakdownProvider heapBreakdown;

    public HeapBreakdownTable(HeapBreakdownProvider heapBreakdown) {
        this.heapBreakdown = heapBreakdown;
    }

    public TableData buildHeapTable() {
        long totalHeapSize = heapBreakdown.getTotalHeapSize();

        var header = new TableData.HeaderRowData(List.of(
                        new TableData.TextHeaderCellData("Object types",
                                        null,
                                        null,
                                        true,
                                        TableData.HeaderCellData.SortType.STRING),
                        new TableData.TextHeaderCellData("Count",
                                        "text-center",
                                        null,
                                        true,
                                        TableData.HeaderCellData.SortType.NUMBER),
                        new TableData.TotalHeaderCellData("Size",
                                        ByteFormattingUtil.bytesToHuman(totalHeapSize),
                                        null,
                                        null,
                                        true)));

        var rows = new ArrayList<TableData.RowData>();
        var linkStrategy = new HtmlLinkStrategy();
        for (HeapBreakdownProvider.HeapBreakdownEntry entry : heapBreakdown.getSortedBreakdownEntries()) {
            long entrySize = entry.getByteSize();
            // Labels go into a raw cell because rendering with HtmlLinkStrategy can emit anchor
            // markup. The cast to double applies before multiplying, so 250 bytes of a 1000-byte
            // heap gives 250.0 * 100 / 1000 = 25.0.
            List<TableData.CellData> cells = List.of(
                            new TableData.RawCellData(entry.getLabel().renderToString(linkStrategy), "breakdown-item-name text-truncate"),
                            new TableData.TextCellData(Long.toString(entry.getCount()), "text-center"),
                            new TableData.SizeCellData(ByteFormattingUtil.bytesToHuman(entrySize), (double) entrySize * 100 / totalHeapSize));
            rows.add(new TableData.RowData(cells));
        }

        return new TableData(List.of(header), rows, null, true, null);
    }

    /**
     * Lets heap entry labels render their links as HTML anchors; both methods fill LINK_FORMAT
     * with the target first and the visible name second.
     */
    private static final class HtmlLinkStrategy implements ProgressReporter.LinkStrategy {

        static final String LINK_FORMAT = "<a href=\"%s\" target=\"_blank\">%s</a>";

        @Override
        public void link(ProgressReporter.AbstractPrinter<?> progressPrinter, String name, String link) {
            progressPrinter.a(LINK_FORMAT.formatted(link, name));
        }

        @Override
        public String asDocLink(String name, String fragment) {
            // Doc links point at a fixed build-output documentation page, with the fragment
            // appended to that address unchanged.
            return LINK_FORMAT.formatted("https://github.com/oracle/graal/blob/master/docs/reference-manual/native-image/BuildOutput.md" + fragment, name);
        }
    }
}
