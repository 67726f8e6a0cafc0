/*
 * Writes an HTML build report into the image's generated-files directory and registers it as a
 * build artifact. ReportHtml reads a bundled HTML template line by line and copies ordinary lines
 * into a ReportFile buffer. It expands two comment placeholders: one inlines the listed JavaScript
 * resources followed by the report data, the other inlines a stylesheet that sits next to the
 * template. Only after the whole template has been expanded does ReportFile.write create the
 * directory and flush the buffer, so a failure while reading resources happens before anything is
 * written.
 */
package com.oracle.svm.enterprise.diagnostics;

import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.diagnostics.data.BuildReportData;
import com.oracle.svm.enterprise.hosted.BuildArtifactsExporter;
import com.oracle.svm.hosted.NativeImageGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Runs as an artifact-export feature and exists only in the image builder.
 */
@Platforms(Platform.HOSTED_ONLY.class)
public final class BuildReportFeature implements BuildArtifactsExporter.ArtifactsFeature {
    @Override
    public void generate(BuildArtifacts artifacts) {
        // The report goes beside the other generated files, and its name comes from the image
        // name: an image named app yields app-build-report.html.
        Path dirPath = NativeImageGenerator.generatedFiles(HostedOptionValues.singleton());
        String fileName = String.format("%s-build-report.html", SubstrateOptions.Name.getValue());

        // Exceptions from writing become a fatal builder error, so the artifact below is
        // registered only when the report was actually written.
        try {
            ReportHtml.writeReport(dirPath, fileName);
        } catch (Exception e) {
            throw VMError.shouldNotReachHere("Failed to generate build report", e);
        }

        BuildArtifacts.singleton().add(BuildArtifacts.ArtifactType.BUILD_INFO, dirPath.resolve(fileName));
    }

    /**
     * Buffers the report's lines and any extra resource files in memory until write() puts them
     * under dir.
     */
    private static class ReportFile {
        private final Path dir;
        private final String fileName;

        ReportFile(Path dir, String fileName) {
            this.dir = dir;
            this.fileName = fileName;
        }

        private final List<String> lines = new ArrayList<>();
        private final Map<String, byte[]> resources = new HashMap<>();

        void addLine(String line) {
            lines.add(line);
        }

        void addResource(String resource, byte[] bytes) {
            /*
             * Resource path should be relative to target directory (the path where the report is going to be written).
             */
            assert !resource.startsWith("/") : "Resource path should be relative to target directory, found = " + resource;
            // The key must be relative because dir.resolve returns an absolute path unchanged,
            // which would place the file outside the report directory.
            resources.put(resource, bytes);
        }

        static final boolean EMBED_RESOURCE = true;

        /**
         * The directory is created first because PrintWriter does not create parent directories.
         * Each buffered line is printed followed by the platform line separator.
         */
        void write() throws IOException {
            Files.createDirectories(dir);
            Path filePath = dir.resolve(fileName);
            try (PrintWriter writer = new PrintWriter(filePath.toFile())) {
                for (String line : lines) {
                    writer.println(line);
                }
            }
            assert resources.isEmpty() : "EMBED_RESOURCE = true, resources.size = " + resources.size();
            /*
             * Copy associated resources, relative to the target html location.
             */
            resources.forEach((resource, bytes) -> {
                Path resourcePath = dir.resolve(resource);
                try {
                    /*
                     * Also make sure directory structure is created.
                     */
                    Files.createDirectories(resourcePath.getParent());
                    // An existing file with the same name is overwritten.
                    Files.write(resourcePath, bytes);
                } catch (IOException e) {
                    // The forEach lambda cannot throw IOException, so the exception is wrapped in
                    // a fatal error.
                    throw VMError.shouldNotReachHere("Failed write build report", e);
                }
            });
        }
    }

    public static final class ReportHtml {

        /**
         * These are absolute classpath resource names. The leading slash makes getResourceAsStream
         * look them up from the classpath root rather than from this class's package.
         */
        public static final String INDEX_HTML_PATH = "/diagnostics/index.html";
        public static final String LIST_JS_PATH = "/diagnostics/list-js.txt";
        public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("<!-- *@(.+) *-->");

        /**
         * Builds a slash-separated resource name regardless of the host's file separator. The root
         * is not one of the path's elements, so both Path.of("/diagnostics/style.css") and
         * Path.of("diagnostics/style.css") give "/diagnostics/style.css".
         */
        private static String toResourcePath(Path path) {
            return "/".concat(StreamSupport.stream(path.spliterator(), false)
                    .map(Path::toString)
                    .collect(Collectors.joining("/")));
        }

        /**
         * Reads a whole classpath resource into one array, following the lookup rules of
         * Class.getResourceAsStream. An I/O error becomes a fatal builder error.
         */
        public static byte[] readResourceBytes(String resourcePath) {
            try {
                InputStream resourceAsStream = BuildReportFeature.class.getResourceAsStream(resourcePath);
                assert (resourceAsStream != null) : "Failed to access resource: " + resourcePath;
                return resourceAsStream.readAllBytes();
            } catch (IOException e) {
                throw VMError.shouldNotReachHere("Failed to read resource", e);
            }
        }

        /**
         * Passes the resource to consumer one line at a time, without line terminators and decoded
         * with the platform default charset. The reader is closed when it reaches the end.
         */
        public static void readResourceLines(String resourcePath, Consumer<String> consumer) {
            try {
                InputStream resourceAsStream = BuildReportFeature.class.getResourceAsStream(resourcePath);
                assert (resourceAsStream != null) : "Failed to access resource: " + resourcePath;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceAsStream))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        consumer.accept(line);
                    }
                }
            } catch (IOException e) {
                throw VMError.shouldNotReachHere("Failed to read resource", e);
            }
        }

        /**
         * If a template line contains a placeholder anywhere, the whole line is replaced by
         * whatever consumer emits, so any other text on that line is dropped. All other lines are
         * copied verbatim.
         */
        private static void processTemplate(ReportFile report, BiConsumer<String, ReportFile> consumer) {
            readResourceLines(INDEX_HTML_PATH, s -> {
                Matcher matcher = PLACEHOLDER_PATTERN.matcher(s.trim());
                if (matcher.find()) {
                    consumer.accept(matcher.group(1), report);
                } else {
                    report.lines.add(s);
                }
            });
        }

        private static void writeReport(Path path, String fileName) throws IOException {
            ReportFile report = new ReportFile(path, fileName);
            // The placeholder text is split on single spaces: parts[0] picks the action and later
            // parts are its arguments. An unknown action emits nothing, which simply removes the
            // placeholder line.
            processTemplate(report, (line, file) -> {
                String[] parts = line.split(" ");
                switch (parts[0]) {
                    case "INCLUDE_JS_FILES": {
                        /*
                         * Embed JavaScript resources listed in LIST_JS_PATH.
                         */
                        readResourceLines(LIST_JS_PATH, file1 -> {
                            // Each line of the list file names one script resource, for example
                            // diagnostics/a.js becomes /diagnostics/a.js. Each script is wrapped
                            // in its own script element, in list order.
                            String jsResource = toResourcePath(Path.of(file1));
                            file.addLine("<script>");
                            readResourceLines(jsResource, file::addLine);
                            file.addLine("</script>");
                        });

                        /*
                         * Dump report data as JSON
                         */
                        String dataJson;
                        try {
                            // This script comes after the library scripts and assigns the report
                            // data to a global variable named data.
                            dataJson = BuildReportData.instance().dumpJson();
                        } catch (IOException e) {
                            throw VMError.shouldNotReachHere("Failed to dump build report data", e);
                        }
                        file.addLine("<script>");
                        file.addLine(dataJson);
                        file.addLine("</script>");
                        break;
                    }
                    case "INCLUDE_CSS": {
                        /*
                         * Embed style sheet.
                         */
                        assert (parts.length == 2) : "INCLUDE_CSS requires exactly one argument, found = " + Arrays.toString(parts);
                        // The trim removes whitespace the greedy placeholder match may keep. The
                        // stylesheet is looked up in the template's own resource directory, so
                        // style.css resolves to /diagnostics/style.css.
                        String cssFileName = parts[1].trim();
                        String cssResource = toResourcePath(Path.of(INDEX_HTML_PATH).resolveSibling(cssFileName));
                        file.addLine("<style>");
                        readResourceLines(cssResource, file::addLine);
                        file.addLine("</style>");
                        break;
                    }
                    default:
                        break;
                }
            });
            // Nothing touches the disk until this point.
            report.write();
        }
    }
}
