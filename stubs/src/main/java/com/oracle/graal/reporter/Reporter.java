// Stand-in for the build report library's API: only the members this project calls.
package com.oracle.graal.reporter;

import static com.oracle.graal.reporter.data.TableData.escape;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.oracle.graal.reporter.component.Component;

/**
 * Writes a report as one plain HTML page: a list of its sections, then each section (its anchor is
 * {@code section-<position>}) with its components, tables as tables and charts as the tables of
 * their values. The page has no scripts.
 */
public class Reporter {
    private static final String STYLE = "body{font-family:sans-serif}table{border-collapse:collapse;margin:.4em 0}th,td{border:1px solid #bbb;padding:2px 6px;" +
                    "text-align:left;vertical-align:top}.filtered{color:#888}.badge{border:1px solid #888;border-radius:3px;padding:0 3px;margin-right:3px}";

    public static void generate(Report report, Path path) throws ReportGenerationError {
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(escape(report.title + ": " + report.name)).append("</title><style>")
                        .append(STYLE).append("</style></head>\n<body>\n<h1>").append(escape(report.title + ": " + report.name)).append("</h1>\n<ul>\n");
        StringBuilder sections = new StringBuilder();
        try {
            for (Map.Entry<Integer, Section> entry : report.sections.entrySet()) {
                Section section = entry.getValue();
                boolean experimental = section instanceof ExperimentalSection;
                if (experimental && !report.includeExperimental) {
                    continue;
                }
                String name = escape(section.name()) + (experimental ? " (experimental)" : "");
                page.append("<li><a href=\"#section-").append(entry.getKey()).append("\">").append(name).append("</a></li>\n");
                sections.append("<section id=\"section-").append(entry.getKey()).append("\">\n<h2>").append(name).append("</h2>\n");
                for (Component component : section.components()) {
                    sections.append(component.toHtml());
                }
                sections.append("</section>\n");
            }
            page.append("</ul>\n").append(sections).append("</body></html>\n");
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.writeString(path, page);
        } catch (IOException e) {
            throw new ReportGenerationError("Cannot write the report " + path + ": " + e, e);
        }
    }

    public static class ReportGenerationError extends Exception {
        private static final long serialVersionUID = 1L;

        public ReportGenerationError(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
