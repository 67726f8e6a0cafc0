// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter.data;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The sampled call trees of a build, with the profiles they came from; the plain page shows them as nested tables. */
public class SamplerOutputData {
    private final SamplingData data;
    private final String profiles;

    public SamplerOutputData(SamplingData data, String profiles) {
        this.data = data;
        this.profiles = profiles;
    }

    /** The trees, one per sampled entry point. */
    public record SamplingData(List<SamplingNode> entryPoints) {
    }

    /** A node of a sampled call tree: its method, counts, how it was compiled, and its callees by call site. */
    public record SamplingNode(String compilationRoot, String method, long selfCount, long totalCount, State state, Map<Integer, List<SamplingNode>> children) {
        public enum State {
            HOT_ROOT,
            COLD_ROOT,
            INLINED,
            COLD
        }
    }

    public String toHtml() throws IOException {
        String title = "Sampled call trees" + (profiles == null || profiles.isEmpty() ? "" : " (profiles: " + profiles + ")");
        List<Map.Entry<Integer, SamplingNode>> entryPoints = data.entryPoints().stream().map(node -> new AbstractMap.SimpleEntry<Integer, SamplingNode>(null, node)).collect(Collectors.toList());
        return table(List.of(new TableData.HeaderRowData(List.of(new TableData.TitleHeaderCellData(title, 6)))), entryPoints).toHtml();
    }

    /** The table of the nodes with the call sites they were called from, each node with the table of its callees beneath it. */
    private static TableData table(List<TableData.HeaderRowData> titles, List<Map.Entry<Integer, SamplingNode>> nodes) {
        List<TableData.HeaderRowData> header = new ArrayList<>(titles);
        header.add(new TableData.HeaderRowData(List.of(new TableData.TextHeaderCellData("Call site"), new TableData.TextHeaderCellData("Method"),
                        new TableData.TextHeaderCellData("Compilation root"), new TableData.TextHeaderCellData("State"), new TableData.TextHeaderCellData("Self"),
                        new TableData.TextHeaderCellData("Total"))));
        List<TableData.RowData> rows = new ArrayList<>();
        for (Map.Entry<Integer, SamplingNode> entry : nodes) {
            SamplingNode node = entry.getValue();
            List<TableData.CellData> cells = List.of(new TableData.TextCellData(entry.getKey() == null ? "" : entry.getKey().toString()), new TableData.TextCellData(node.method()),
                            new TableData.TextCellData(node.compilationRoot()), new TableData.TextCellData(String.valueOf(node.state())),
                            new TableData.TextCellData(Long.toString(node.selfCount())), new TableData.TextCellData(Long.toString(node.totalCount())));
            List<Map.Entry<Integer, SamplingNode>> callees = node.children().entrySet().stream().sorted(Map.Entry.comparingByKey())
                            .flatMap(site -> site.getValue().stream().map(callee -> Map.entry(site.getKey(), callee))).collect(Collectors.toList());
            rows.add(callees.isEmpty() ? new TableData.RowData(cells) : new TableData.AccordionRowData(cells, true, cells.size(), table(List.of(), callees)));
        }
        return new TableData(header, rows);
    }
}
