// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter.data;

import java.io.IOException;
import java.util.List;

/**
 * A breakdown of a whole by several measures (its types), each a sunburst chart whose values are
 * of the kind named at the same index. The plain page shows each as the table of its arcs.
 */
public class BreakdownData {
    private final String name;
    private final String tooltip;
    private final String tableName;
    private final List<BreakdownType> types;
    private final List<SunburstChartData> data;
    private final List<String> valueKinds;

    public BreakdownData(String name, String tooltip, String tableName, List<BreakdownType> types, String typesTooltip, List<SunburstChartData> data, List<String> valueKinds,
                    int searchSplitLevel) {
        this.name = name;
        this.tooltip = tooltip;
        this.tableName = tableName;
        this.types = types;
        this.data = data;
        this.valueKinds = valueKinds;
    }

    /** One measure of a breakdown: its name and tooltip. */
    public static class BreakdownType {
        private final String name;
        private final String tooltip;

        public BreakdownType(String name, String tooltip) {
            this.name = name;
            this.tooltip = tooltip;
        }
    }

    /** A measure for experts. */
    public static class ExpertBreakdownType extends BreakdownType {
        public ExpertBreakdownType(String name, String tooltip) {
            super(name, tooltip);
        }
    }

    public String toHtml() throws IOException {
        StringBuilder html = new StringBuilder("<h3 title=\"").append(TableData.escape(TableData.plainText(tooltip))).append("\">").append(TableData.escape(name)).append("</h3>\n");
        for (int i = 0; i < types.size(); i++) {
            BreakdownType type = types.get(i);
            html.append("<h4 title=\"").append(TableData.escape(type.tooltip)).append("\">").append(TableData.escape(type.name))
                            .append(type instanceof ExpertBreakdownType ? " (expert)" : "").append("</h4>\n");
            html.append(data.get(i).toHtml(tableName, valueKinds.get(i)));
        }
        return html.toString();
    }
}
