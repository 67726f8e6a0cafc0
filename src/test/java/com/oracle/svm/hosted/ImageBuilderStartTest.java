package com.oracle.svm.hosted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.enterprise.diagnostics.data.BuildReportData;

class ImageBuilderStartTest {

    private static final String BUILD_REPORT_FEATURE = "com.oracle.svm.enterprise.diagnostics.features.a";

    private static String start(int expectedStatus, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(expectedStatus, ImageBuilderStart.run(args, new PrintStream(out, true, StandardCharsets.UTF_8)));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void optionSwitchesTheNamedFeatureOnAndItsSingletonIsRegistered(@TempDir Path dir) {
        String report = start(0, "--features=" + BUILD_REPORT_FEATURE, "-H:+BuildReport", "-H:Path=" + dir);
        assertTrue(report.contains("feature " + BUILD_REPORT_FEATURE + ": in, singletons " + BuildReportData.class.getName()), report);
        assertTrue(ImageSingletons.contains(BuildReportData.class));
        assertTrue(report.lines().toList().getLast().startsWith("features: "), report);
    }

    @Test
    void featureStaysOutWithoutItsOption() {
        String report = start(0, "--features=" + BUILD_REPORT_FEATURE);
        assertTrue(report.contains("feature " + BUILD_REPORT_FEATURE + ": out"), report);
        assertFalse(ImageSingletons.contains(BuildReportData.class));
    }

    @Test
    void unknownOrMistypedOptionsAreRefused() {
        assertTrue(start(2, "-H:+NoSuchOption").contains("could not find option NoSuchOption"));
        assertTrue(start(2, "-H:+Name").contains("is not a boolean option"));
        assertTrue(start(2, "-H:BuildReport=yes").contains("invalid value for option -H:BuildReport=yes"));
    }
}
