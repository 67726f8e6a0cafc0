/*
 * Builds the HTML build report and writes it to every requested output path. ReportTemplate reads
 * the index.html template from the classpath line by line. It passes each plain line through
 * unchanged and expands each directive comment into inline CSS, inline scripts or the dumped
 * report data. The result is buffered in a ReportFileWriter, which writes the whole page to disk
 * in one step. createArtifacts renders the page once for the first path, copies that file to each
 * other path, and registers every path as a BUILD_INFO artifact.
 */
package com.oracle.svm.enterprise.buildreport;

import com.oracle.svm.core.BuildArtifacts;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.EnterpriseReportFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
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

@Platforms(Platform.HOSTED_ONLY.class)
public final class BuildReportArtifacts implements EnterpriseReportFeature.ArtifactProvider {

    /**
     * Buffers the page in memory as a list of lines plus optional side files keyed by relative
     * path; the disk is only touched in writeFile, after the whole template has been processed.
     */
    private static final class ReportFileWriter {
        /**
         * With this set to true, CSS and script contents are inlined as page lines, so no side
         * resources are collected and the report is a single file.
         */
        private static final boolean EMBED_RESOURCE = true;

        private final Path outputPath;
        private final List<String> lines = new ArrayList<>();
        private final Map<String, byte[]> resources = new HashMap<>();

        ReportFileWriter(Path emitPath) {
            this.outputPath = emitPath;
        }

        void addLine(String line) {
            lines.add(line);
        }

        /**
         * Paths must be relative so that writeFile can resolve them against the report's own
         * directory; while embedding, the map must stay empty, which writeFile asserts.
         */
        void addResource(String resourcePath, byte[] content) {
            assert !EMBED_RESOURCE || !resourcePath.startsWith("/") : "Resource path should be relative to target directory, found = " + resourcePath;
            resources.put(resourcePath, content);
        }

        /**
         * Creates any missing parent directories and then writes each buffered line with println,
         * replacing the content of an existing file. Side resources are then written into that
         * same directory.
         */
        void writeFile() throws IOException {
            Path parent = outputPath.getParent();
            // getParent returns null for a one-element relative path such as "report.html"; this
            // is treated as an internal error rather than as a write into the working directory.
            if (parent == null) {
                throw VMError.shouldNotReachHere("Build report path (%s) should always have a parent directory.", outputPath.toString());
            }
            Files.createDirectories(parent);

            try (PrintWriter writer = new PrintWriter(outputPath.toFile())) {
                for (String line : lines) {
                    writer.println(line);
                }
            }

            assert !EMBED_RESOURCE || resources.isEmpty() : "EMBED_RESOURCE = " + EMBED_RESOURCE + ", resources.size = " + resources.size();
            // The lambda cannot throw the checked IOException, so a failed write is rethrown as an
            // internal error.
            resources.forEach((relativePath, bytes) -> {
                Path resourceOutputPath = parent.resolve(relativePath);
                try {
                    Files.write(resourceOutputPath, bytes);
                } catch (IOException ex) {
                    throw VMError.shouldNotReachHere("Failed write build report", ex);
                }
            });
        }
    }

    /**
     * Turns the index.html template on the classpath into the report page by copying its lines and
     * replacing directive comments with generated content.
     */
    private static final class ReportTemplate {
        private static final String INDEX_PATH = "/index.html";
        private static final String LIST_JS_PATH = "/list-js.txt";
        private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("<!-- *@(.+) *-->");

        /**
         * Rebuilds a classpath resource name from the path's name elements joined by "/", whatever
         * the platform separator. For example, the path js/app.js becomes "/js/app.js". Because
         * the root is not an element, "/style.css" stays "/style.css".
         */
        private static String toResourcePath(Path path) {
            return "/".concat(StreamSupport.stream(path.spliterator(), false)
                            .map(Path::toString)
                            .collect(Collectors.joining("/")));
        }

        /**
         * The leading "/" in resourcePath makes getResourceAsStream look the name up from the
         * classpath root instead of from this class's package.
         */
        private static byte[] readResourceBytes(String resourcePath) {
            try {
                InputStream inputStream = BuildReportArtifacts.class.getResourceAsStream(resourcePath);
                assert inputStream != null : "Failed to access resource: " + resourcePath;
                return inputStream.readAllBytes();
            } catch (IOException ex) {
                throw VMError.shouldNotReachHere("Failed to read resource", ex);
            }
        }

        /**
         * Hands each line of the resource to the consumer in order, without line terminators. Read
         * failures become internal errors, so callers need no IOException handling.
         */
        private static void forEachResourceLine(String resourcePath, Consumer<String> elementConsumer) {
            try {
                InputStream inputStream = BuildReportArtifacts.class.getResourceAsStream(resourcePath);
                assert inputStream != null : "Failed to access resource: " + resourcePath;
                try (var reader = new BufferedReader(new InputStreamReader(inputStream))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        elementConsumer.accept(line);
                    }
                }
            } catch (IOException ex) {
                throw VMError.shouldNotReachHere("Failed to read resource", ex);
            }
        }

        /**
         * A template line that contains a directive is replaced as a whole by the handler's
         * output, so any other text on that line is dropped; all other lines are copied as they
         * are.
         */
        private static void processTemplate(ReportFileWriter output, BiConsumer<String, ReportFileWriter> directiveLineConsumer) {
            forEachResourceLine(INDEX_PATH, line -> {
                Matcher matcher = DIRECTIVE_PATTERN.matcher(line.trim());
                if (matcher.find()) {
                    String directive = matcher.group(1);
                    directiveLineConsumer.accept(directive, output);
                } else {
                    output.addLine(line);
                }
            });
        }

        /**
         * Renders the complete page into memory first and writes it only at the end, so a failure
         * while expanding a directive leaves no partial report file.
         */
        private static void generateReport(Path emitPath, ReportData reportData) {
            ReportFileWriter output = new ReportFileWriter(emitPath);

            processTemplate(output, (directive, writer) -> {
                // Splitting on a single space drops trailing empty strings, so "INCLUDE_CSS
                // style.css " still yields exactly two tokens.
                String[] tokens = directive.split(" ");
                // The switch has no default branch, so a directive with any other name produces no
                // output and its line disappears from the page.
                switch (tokens[0]) {
                    case "INCLUDE_CSS" -> {
                        assert tokens.length == 2 : "INCLUDE_CSS requires exactly one argument, found = " + Arrays.toString(tokens);

                        String cssFileName = tokens[1].trim();
                        // Also defines CSS resolution relative to index.html
                        Path cssFilePath = Path.of(INDEX_PATH).resolveSibling(cssFileName);
                        // The file name is resolved next to "/index.html", so "style.css" becomes
                        // the resource "/style.css".
                        String resourcePath = toResourcePath(cssFilePath);

                        writer.addLine("<style>");
                        if (ReportFileWriter.EMBED_RESOURCE) {
                            forEachResourceLine(resourcePath, writer::addLine);
                        } else {
                            writer.addResource(resourcePath, readResourceBytes(resourcePath));
                        }
                        writer.addLine("</style>");
                    }

                    // list-js.txt names one script per line, and each script gets its own script
                    // block in list order. The report data follows in a final block after them, so
                    // that block comes after every listed script in the page.
                    case "INCLUDE_JS_FILES" -> {
                        forEachResourceLine(LIST_JS_PATH, jsFile -> {
                            String resourcePath = toResourcePath(Path.of(jsFile));
                            writer.addLine("<script>");
                            if (ReportFileWriter.EMBED_RESOURCE) {
                                forEachResourceLine(resourcePath, writer::addLine);
                            } else {
                                writer.addResource(resourcePath, readResourceBytes(resourcePath));
                            }
                            writer.addLine("</script>");
                        });

                        final String jsonReportData;
                        try {
                            jsonReportData = reportData.dump();
                        } catch (IOException ex) {
                            throw VMError.shouldNotReachHere("Failed to dump build report data", ex);
                        }

                        writer.addLine("<script>");
                        writer.addLine(jsonReportData);
                        writer.addLine("</script>");
                    }
                }
            });

            try {
                output.writeFile();
            } catch (IOException ex) {
                throw VMError.shouldNotReachHere("Failed to dump build report data", ex);
            }
        }

    }

    /**
     * The same instance that the feature fills during analysis and compilation; it is dumped only
     * when the page is generated.
     */
    private final ReportData reportData;

    public BuildReportArtifacts(ReportData reportData) {
        this.reportData = reportData;
    }

    @Override
    public List<Path> getArtifactPaths() {
        return com.oracle.svm.enterprise.buildreport.b.BuildReportOptions.getEmitPaths(com.oracle.svm.enterprise.buildreport.b.BuildReportOptions.ReportFormat.BUILD_REPORT);
    }

    @Override
    public void createArtifacts(BuildArtifacts artifacts) {
        List<Path> reportPaths = getArtifactPaths();
        // getFirst throws on an empty list, so at least one build-report emit value must be
        // present when artifacts are created.
        Path reportPath = reportPaths.getFirst();
        ReportTemplate.generateReport(reportPath, reportData);
        BuildArtifacts.singleton().add(BuildArtifacts.ArtifactType.BUILD_INFO, reportPath);

        // The later paths receive a byte copy of the first file instead of being rendered again,
        // so all copies are identical. getEmitPaths already removes duplicates, so the equality
        // check only skips the first entry itself.
        for (Path otherReportPath : reportPaths) {
            if (otherReportPath.equals(reportPath)) {
                continue;
            }

            try {
                Path otherReportParent = otherReportPath.getParent();
                if (otherReportParent == null) {
                    throw VMError.shouldNotReachHere("Build report path (%s) should always have a parent directory.", otherReportPath.toString());
                }
                Files.createDirectories(otherReportParent);
                // An existing file at the target is replaced, as for the first report.
                Files.copy(reportPath, otherReportPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                throw VMError.shouldNotReachHere("Failed to copy build report from '%s' to '%s'".formatted(reportPath, otherReportPath), ex);
            }

            BuildArtifacts.singleton().add(BuildArtifacts.ArtifactType.BUILD_INFO, otherReportPath);
        }
    }
}
