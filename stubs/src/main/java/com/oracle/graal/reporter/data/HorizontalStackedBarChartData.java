// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A bar of the shares of a whole; the plain page shows it as the table of its parts. */
public class HorizontalStackedBarChartData {
    private final String title;
    private final String subtitle;
    private final List<BarData> bars;

    public HorizontalStackedBarChartData(String title, String subtitle, List<BarData> bars) {
        this.title = title;
        this.subtitle = subtitle;
        this.bars = bars;
    }

    /** One part: its share of the whole (0 to 1), label, size, details, and the report section (by position) that tells more, if any. */
    public static class BarData {
        private final double ratio;
        private final String label;
        private final String text;
        private final String details;
        private final int section;

        public BarData(double ratio, String label, String text) {
            this(ratio, label, text, null, -1);
        }

        public BarData(double ratio, String label, String text, String details, int section) {
            this.ratio = ratio;
            this.label = label;
            this.text = text;
            this.details = details;
            this.section = section;
        }
    }

    public String toHtml() throws IOException {
        List<TableData.RowData> rows = new ArrayList<>();
        for (BarData bar : bars) {
            rows.add(new TableData.RowData(List.of(
                            bar.section >= 0 ? new TableData.LinksCellData(List.of(bar.label), List.of("#section-" + bar.section)) : new TableData.TextCellData(bar.label),
                            new TableData.TextCellData(bar.text),
                            new TableData.TextCellData("%.2f%%".formatted(100 * bar.ratio)),
                            new TableData.TextCellData(bar.details != null ? bar.details : ""))));
        }
        return new TableData(List.of(new TableData.HeaderRowData(List.of(new TableData.TitleHeaderCellData(title + " (" + subtitle + ")", 4))),
                        new TableData.HeaderRowData(List.of(new TableData.TextHeaderCellData("Part"), new TableData.TextHeaderCellData("Size"),
                                        new TableData.TextHeaderCellData("Share"), new TableData.TextHeaderCellData("Details")))),
                        rows).toHtml();
    }
}
