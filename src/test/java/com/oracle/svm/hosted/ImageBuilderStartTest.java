package com.oracle.svm.hosted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;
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

    /** Fails in its second hook. */
    static final class FailingFeature implements Feature {
        @Override
        public void beforeAnalysis(BeforeAnalysisAccess access) {
            throw new IllegalStateException("broken");
        }
    }

    @Test
    void aFailingHookIsNamedAndTheOtherFeaturesGoOn(@TempDir Path dir) {
        String report = start(0, "--features=" + FailingFeature.class.getName() + "," + BUILD_REPORT_FEATURE, "-H:+BuildReport", "-H:Path=" + dir);
        assertTrue(report.contains("feature " + FailingFeature.class.getName() + ": in, failed in beforeAnalysis: java.lang.IllegalStateException: broken"), report);
        assertTrue(report.lines().toList().getLast().matches(".* [1-9][0-9]* failed.*"), report);
        assertTrue(Files.exists(dir.resolve("image-build-report.html")), report);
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
