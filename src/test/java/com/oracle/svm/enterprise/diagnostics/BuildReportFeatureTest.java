package com.oracle.svm.enterprise.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.hosted.ImageBuilderStart;

class BuildReportFeatureTest {

    @Test
    void buildWritesOneSelfContainedHtmlReport(@TempDir Path dir) throws IOException {
        assertEquals(0, ImageBuilderStart.run(new String[]{"-H:+BuildReport", "-H:Name=demo", "-H:Path=" + dir}, new PrintStream(new ByteArrayOutputStream())));
        String html = Files.readString(dir.resolve("demo-build-report.html"));
        for (String section : new String[]{"<section id=\"heap\">", "<section id=\"types\">", "<section id=\"methods\">"}) {
            assertTrue(html.contains(section), section);
        }
        // the placeholders are replaced by the style sheet, the scripts and the data
        assertTrue(!html.contains("@INCLUDE"), html);
        assertTrue(html.contains("<style>\nbody {"), html);
        assertTrue(html.contains("function render(data)"), html);
        assertTrue(html.contains("var data={\"name\":\"demo\",\"buildOutput\":{},\"types\":["), html);
        // beside the image, only the report: its style sheet and scripts are in it
        assertEquals(2, Files.list(dir).count());
    }
}
