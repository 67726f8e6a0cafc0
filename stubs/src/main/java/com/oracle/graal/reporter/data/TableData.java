// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter.data;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jdk.graal.compiler.util.json.JsonBuilder;
import jdk.graal.compiler.util.json.JsonWriter;

/**
 * A table of a report: header rows and body rows of cells, where a body row may hold a table of
 * its own (an accordion row) shown beneath it, and raw data (JSON text) that goes with the table.
 * The table writes itself as JSON, and as plain HTML from that JSON. The plain page neither sorts
 * nor filters, so the arguments that ask for that are not kept; rows that start hidden until a
 * filter shows them are shown, marked {@code filtered}.
 */
public class TableData {
    private final List<HeaderRowData> header;
    private final List<? extends RowData> body;
    private final String classes;
    private final String rawData;

    public TableData(List<HeaderRowData> header, List<? extends RowData> body) {
        this(header, body, null, false, null);
    }

    public TableData(List<HeaderRowData> header, List<? extends RowData> body, String classes, boolean sortable, String rawData) {
        this.header = header;
        this.body = body;
        this.classes = classes;
        this.rawData = rawData;
    }

    public void toJson(JsonBuilder.ObjectBuilder builder) throws IOException {
        if (classes != null) {
            builder.append("classes", classes);
        }
        try (JsonBuilder.ArrayBuilder rows = builder.append("header").array()) {
            for (HeaderRowData row : header) {
                try (JsonBuilder.ObjectBuilder rowBuilder = rows.nextEntry().object()) {
                    row.toJson(rowBuilder);
                }
            }
        }
        try (JsonBuilder.ArrayBuilder rows = builder.append("body").array()) {
            for (RowData row : body) {
                try (JsonBuilder.ObjectBuilder rowBuilder = rows.nextEntry().object()) {
                    row.toJson(rowBuilder);
                }
            }
        }
        if (rawData != null) {
            builder.append("rawData", rawData);
        }
    }

    /** The table as plain HTML. */
    public String toHtml() throws IOException {
        return html(json(this::toJson));
    }

    /** Something that writes itself into a JSON object. */
    interface JsonSource {
        void toJson(JsonBuilder.ObjectBuilder builder) throws IOException;
    }

    /** The object that the source writes, read back. */
    static JsonObject json(JsonSource source) throws IOException {
        StringWriter text = new StringWriter();
        try (JsonWriter writer = new JsonWriter(text); JsonBuilder.ObjectBuilder builder = writer.objectBuilder()) {
            source.toJson(builder);
        }
        return JsonParser.parseString(text.toString()).getAsJsonObject();
    }

    /** The HTML of a table from its JSON: an accordion row's table goes in a row beneath it, spanning its columns. */
    static String html(JsonObject table) {
        StringBuilder html = new StringBuilder("<table").append(attribute("class", table.get("classes"))).append(">\n");
        for (JsonElement row : table.getAsJsonArray("header")) {
            html.append("<tr>");
            row.getAsJsonObject().getAsJsonArray("cells").forEach(cell -> html.append(cell(cell.getAsJsonObject(), "th")));
            html.append("</tr>\n");
        }
        for (JsonElement element : table.getAsJsonArray("body")) {
            JsonObject row = element.getAsJsonObject();
            html.append(row.get("visible").getAsBoolean() ? "<tr>" : "<tr class=\"filtered\">");
            row.getAsJsonArray("cells").forEach(cell -> html.append(cell(cell.getAsJsonObject(), "td")));
            html.append("</tr>\n");
            if (row.has("content")) {
                html.append("<tr><td colspan=\"").append(row.get("colspan").getAsInt()).append("\">").append(html(row.getAsJsonObject("content"))).append("</td></tr>\n");
            }
        }
        html.append("</table>\n");
        if (table.has("rawData")) {
            html.append("<details><summary>Raw data</summary><pre>").append(escape(table.get("rawData").getAsString())).append("</pre></details>\n");
        }
        return html.toString();
    }

    /** The HTML of a cell from its JSON: its HTML, links, badges, icon or text, with its total and share where given. */
    private static String cell(JsonObject cell, String tag) {
        StringBuilder html = new StringBuilder("<").append(tag).append(attribute("class", cell.get("classes")));
        if (cell.has("colspan") && cell.get("colspan").getAsInt() > 1) {
            html.append(attribute("colspan", cell.get("colspan")));
        }
        if (cell.has("tooltip")) {
            html.append(attribute("title", plainText(cell.get("tooltip").getAsString())));
        }
        if (cell.has("width")) {
            html.append(attribute("style", "width:" + cell.get("width").getAsInt() + "%"));
        }
        html.append('>');
        if (cell.has("html")) {
            html.append(text(cell.get("html")));
        } else if (cell.has("links")) {
            for (int i = 0; i < cell.getAsJsonArray("links").size(); i++) {
                html.append(i > 0 ? "<br>" : "").append("<a href=\"").append(escape(text(cell.getAsJsonArray("urls").get(i)))).append("\">")
                                .append(escape(text(cell.getAsJsonArray("links").get(i)))).append("</a>");
            }
        } else if (cell.has("badges")) {
            for (int i = 0; i < cell.getAsJsonArray("badges").size(); i++) {
                String badgeClass = cell.has("badgeClasses") ? " " + text(cell.getAsJsonArray("badgeClasses").get(i)) : "";
                html.append("<span").append(attribute("class", "badge" + badgeClass)).append('>').append(escape(text(cell.getAsJsonArray("badges").get(i)))).append("</span>");
            }
        } else if (cell.has("icon")) {
            html.append("[").append(escape(text(cell.get("icon")))).append("]");
        } else if (cell.has("text")) {
            html.append(escape(text(cell.get("text"))));
        }
        if (cell.has("total")) {
            html.append(" (").append(escape(text(cell.get("total")))).append(")");
        }
        if (cell.has("percentage")) {
            html.append(" (%.2f%%)".formatted(cell.get("percentage").getAsDouble()));
        }
        return html.append("</").append(tag).append(">").toString();
    }

    private static String attribute(String name, JsonElement value) {
        return value == null || value.isJsonNull() ? "" : attribute(name, value.getAsString());
    }

    /** The text of a JSON value; none for null. */
    private static String text(JsonElement value) {
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String attribute(String name, String value) {
        return " " + name + "=\"" + escape(value) + "\"";
    }

    /** The text of some HTML: without its tags, its white space collapsed (for a tooltip). */
    static String plainText(String html) {
        return html.replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").strip();
    }

    /** The text with the characters that HTML reads as markup escaped. */
    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A row of header cells. */
    public static class HeaderRowData {
        private final List<? extends HeaderCellData> cells;

        public HeaderRowData(List<? extends HeaderCellData> cells) {
            this.cells = cells;
        }

        void toJson(JsonBuilder.ObjectBuilder builder) throws IOException {
            writeCells(builder, cells);
        }
    }

    private static void writeCells(JsonBuilder.ObjectBuilder builder, List<? extends CellData> cells) throws IOException {
        try (JsonBuilder.ArrayBuilder array = builder.append("cells").array()) {
            for (CellData cell : cells) {
                try (JsonBuilder.ObjectBuilder cellBuilder = array.nextEntry().object()) {
                    cell.toJson(cellBuilder);
                }
            }
        }
    }

    /** A row of the body; one that is not visible is shown only through a filter. */
    public static class RowData {
        private final List<? extends CellData> cells;
        private final boolean visible;

        public RowData(List<? extends CellData> cells) {
            this(cells, true);
        }

        public RowData(List<? extends CellData> cells, boolean visible) {
            this.cells = cells;
            this.visible = visible;
        }

        void toJson(JsonBuilder.ObjectBuilder builder) throws IOException {
            builder.append("visible", visible);
            writeCells(builder, cells);
        }
    }

    /** A row that holds a table of its own, shown beneath it across the given number of columns. */
    public static class AccordionRowData extends RowData {
        private final int colspan;
        private final TableData content;

        public AccordionRowData(List<? extends CellData> cells, boolean visible, int colspan, TableData content) {
            super(cells, visible);
            this.colspan = colspan;
            this.content = content;
        }

        @Override
        void toJson(JsonBuilder.ObjectBuilder builder) throws IOException {
            super.toJson(builder);
            builder.append("colspan", colspan);
            try (JsonBuilder.ObjectBuilder contentBuilder = builder.append("content").object()) {
                content.toJson(contentBuilder);
            }
        }
    }

    /**
     * A cell: the members its JSON shows, such as its text, CSS classes ({@code classes}), tooltip
     * (HTML), the number of columns it spans ({@code colspan}), and those of its kind.
     */
    public abstract static class CellData {
        private final Map<String, Object> members = new LinkedHashMap<>();

        CellData(String text, String classes) {
            put("text", text);
            put("classes", classes);
        }

        /** Adds a member to the JSON of the cell; a null value shows nothing. */
        final void put(String key, Object value) {
            if (value != null) {
                members.put(key, value);
            }
        }

        public void toJson(JsonBuilder.ObjectBuilder builder) throws IOException {
            for (Map.Entry<String, Object> member : members.entrySet()) {
                builder.append(member.getKey(), member.getValue());
            }
        }
    }

    public static class TextCellData extends CellData {
        public TextCellData(String text) {
            this(text, null, null);
        }

        public TextCellData(String text, String classes) {
            this(text, classes, null);
        }

        public TextCellData(String text, String classes, String tooltip) {
            super(text, classes);
            put("tooltip", tooltip);
        }

        /** A cell as wide as the given share of the table, in percent. */
        public TextCellData(String text, int width) {
            super(text, null);
            put("width", width);
        }
    }

    /** A cell whose text is HTML. */
    public static class RawCellData extends CellData {
        public RawCellData(String html) {
            this(html, null);
        }

        public RawCellData(String html, String classes) {
            super(null, classes);
            put("html", html);
        }
    }

    /** A cell that shows a named icon (the plain page shows its name). */
    public static class IconCellData extends CellData {
        public IconCellData(String icon, String classes) {
            super(null, classes);
            put("icon", icon);
        }
    }

    /** A cell of links: each text links to the URL at its index. */
    public static class LinksCellData extends CellData {
        public LinksCellData(List<String> texts, List<String> urls) {
            this(texts, urls, null);
        }

        public LinksCellData(List<String> texts, List<String> urls, String classes) {
            super(null, classes);
            put("links", texts);
            put("urls", urls);
        }
    }

    /** A cell of badges: each label with the CSS class at its index, where given. */
    public static class BadgesCellData extends CellData {
        public BadgesCellData(List<String> labels) {
            this(labels, null, null);
        }

        public BadgesCellData(List<String> labels, List<String> badgeClasses) {
            this(labels, badgeClasses, null);
        }

        public BadgesCellData(List<String> labels, List<String> badgeClasses, String classes) {
            super(null, classes);
            put("badges", labels);
            put("badgeClasses", badgeClasses);
        }
    }

    /** A size as text with its share of the total, in percent. */
    public static class SizeCellData extends CellData {
        public SizeCellData(String text, double percentage) {
            super(text, null);
            put("percentage", percentage);
        }
    }

    /** A note beneath a table's rows, across the given number of columns. */
    public static class FooterCellData extends CellData {
        public FooterCellData(String text, int colspan) {
            super(text, null);
            put("colspan", colspan);
        }
    }

    /** A cell of a header row, across the given number of columns. */
    public abstract static class HeaderCellData extends CellData {
        HeaderCellData(String text, String classes, String tooltip, int colspan) {
            super(text, classes);
            put("tooltip", tooltip);
            put("colspan", colspan);
        }

        /** How a column sorts its values. */
        public enum SortType {
            STRING,
            NUMBER
        }
    }

    /** The header of a column (or of several). */
    public static class TextHeaderCellData extends HeaderCellData {
        public TextHeaderCellData(String text) {
            super(text, null, null, 1);
        }

        public TextHeaderCellData(String text, String classes) {
            super(text, classes, null, 1);
        }

        public TextHeaderCellData(String text, int colspan) {
            super(text, null, null, colspan);
        }

        public TextHeaderCellData(String text, String classes, String tooltip, boolean sortable, SortType sortType) {
            super(text, classes, tooltip, 1);
        }

        public TextHeaderCellData(String text, String classes, String tooltip, boolean sortable, SortType sortType, boolean filterable, String[] filterValues, String[] filterNames,
                        String[] filterTooltips) {
            super(text, classes, tooltip, 1);
        }
    }

    /** The title of a table. */
    public static class TitleHeaderCellData extends HeaderCellData {
        public TitleHeaderCellData(String text) {
            super(text, null, null, 1);
        }

        public TitleHeaderCellData(String text, int colspan) {
            super(text, null, null, colspan);
        }

        public TitleHeaderCellData(String text, String tooltip) {
            super(text, null, tooltip, 1);
        }
    }

    /** The header of a column of sizes, with their total. */
    public static class TotalHeaderCellData extends HeaderCellData {
        public TotalHeaderCellData(String text, String total, String classes, String tooltip, boolean sortable) {
            super(text, classes, tooltip, 1);
            put("total", total);
        }
    }
}
