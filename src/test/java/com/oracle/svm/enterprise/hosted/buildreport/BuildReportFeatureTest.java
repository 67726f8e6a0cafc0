/*
 * Builds a small two-jar application with the native-image builder, then checks the dynamic-access
 * report entries and the HTML build report. appJars compiles the sources with the system Java
 * compiler and packs each package into a jar of its own. build runs the image builder, discards
 * its output and fails the test on a nonzero exit status. The report data is read from singletons
 * the build leaves behind, so ImageSingletons is cleared after each test.
 */
package com.oracle.svm.enterprise.hosted.buildreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.enterprise.hosted.DynamicAccessReporterFeature;
import com.oracle.svm.enterprise.hosted.DynamicAccessReporterFeature.DynamicAccessReportEntry;
import com.oracle.svm.hosted.ImageBuilderStart;

class BuildReportFeatureTest {
    @AfterEach
    void clear() {
        ImageSingletons.clear();
    }

    /** An app in two jars: refl.jar looks a class up and calls its method by reflection, res.jar reads a resource. */
    private static String appJars(Path dir) throws IOException {
        Path src = Files.createDirectories(dir.resolve("src"));
        Files.writeString(src.resolve("Main.java"), "package refl; public class Main {\n public static void main(String[] a) throws Exception {\n"
                        + "  Class<?> c = Class.forName(\"refl.Main\");\n  c.getDeclaredMethod(\"hello\").invoke(null);\n }\n static void hello() { System.out.println(res.Texts.read()); }\n}\n");
        Files.writeString(src.resolve("Texts.java"), "package res; public class Texts {\n public static java.net.URL read() {\n  return Texts.class.getResource(\"hello.txt\");\n }\n}\n");
        Path classes = dir.resolve("classes");
        // -g keeps debug information such as line tables in the class files; the compiler returns
        // 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", classes.toString(), src.resolve("Main.java").toString(), src.resolve("Texts.java").toString()));
        for (String name : List.of("refl", "res")) {
            // Files.list yields the class files directly inside the package directory, and each
            // entry name is prefixed with the package name so the jar keeps the package path.
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(dir.resolve(name + ".jar"))); Stream<Path> files = Files.list(classes.resolve(name))) {
                for (Path c : files.toList()) {
                    out.putNextEntry(new JarEntry(name + "/" + c.getFileName()));
                    out.write(Files.readAllBytes(c));
                }
            }
        }
        // The two jars joined with the platform path separator, ready for -cp.
        return dir.resolve("refl.jar") + File.pathSeparator + dir.resolve("res.jar");
    }

    private static void build(String... args) {
        // Output goes to an in-memory buffer that is never read.
        assertEquals(0, ImageBuilderStart.run(args, new PrintStream(new ByteArrayOutputStream())));
    }

    @Test
    void eachJarsEntryHasItsDynamicAccessCallsByKindWithTheirLocations(@TempDir Path dir) throws IOException {
        build("-cp", appJars(dir), "-H:+ReportDynamicAccess", "-H:Path=" + dir);
        List<DynamicAccessReportEntry> entries = DynamicAccessReporterFeature.instance().getDynamicAccessReportEntryList();
        // There is one entry per jar, named by the jar file, with refl.jar first.
        assertEquals(List.of("refl.jar", "res.jar"), entries.stream().map(DynamicAccessReportEntry::name).toList());
        DynamicAccessReportEntry refl = entries.get(0);
        // refl.jar makes three reflection calls (forName, getDeclaredMethod and invoke) and no
        // resource or foreign calls.
        assertEquals(List.of(3, 0, 0), List.of(refl.reflectionCallCount(), refl.resourceCallCount(), refl.foreignCallCount()));
        assertEquals(List.of("refl.Main.main(Main.java:3)"), refl.reflectionCalls().getMethodCallLocations("java.lang.Class.forName(String)"));
        assertEquals(List.of("refl.Main.main(Main.java:4)"), refl.reflectionCalls().getMethodCallLocations("java.lang.reflect.Method.invoke(Object, Object[])"));
        DynamicAccessReportEntry res = entries.get(1);
        assertEquals(List.of(0, 1, 0), List.of(res.reflectionCallCount(), res.resourceCallCount(), res.foreignCallCount()));
        // Locations take the stack-frame form class.method(File.java:line) and are looked up by
        // the signature of the called method.
        assertEquals(List.of("res.Texts.read(Texts.java:3)"), res.resourceCalls().getMethodCallLocations("java.lang.Class.getResource(String)"));
        // Neither jar brings metadata for its calls.
        assertTrue(refl.needsInvestigation() && res.needsInvestigation());
    }

    @Test
    void theReportHasASectionForEachPartOfTheBuild(@TempDir Path dir) throws IOException {
        // The CFI mode this platform takes: pointer authentication on AArch64, else software.
        String cfi = System.getProperty("os.arch").equals("aarch64") ? "HW" : "SW";
        build("-cp", appJars(dir), "-H:+BuildReport", "-H:IncludeSBOM=cyclonedx", "-H:+ReportDynamicAccess", "-H:CFI=" + cfi, "-H:Name=demo", "-H:Path=" + dir);
        String html = Files.readString(dir.resolve("demo-build-report.html"));
        // The regex captures the title of each table-of-contents link in page order, so this
        // checks both which sections exist and the order they come in.
        assertEquals(List.of("Summary", "Code Area", "Image Heap", "Resources", "Software Bill of Materials (SBOM)", "Dynamic Access (experimental)"),
                        Pattern.compile("<li><a href=\"#section-\\d\">([^<]*)</a></li>").matcher(html).results().map(m -> m.group(1)).toList());
        // The app's classes with their methods and bytecode sizes, its SBOM, and the places of its calls.
        assertTrue(html.contains("<tr><td>refl.Main</td><td>"));
        // hello is listed as Reachable, with a nonzero bytecode size followed by B.
        assertTrue(Pattern.compile(">hello\\(\\): void</td><td[^>]*><span[^>]*>Reachable</span></td><td>[1-9][0-9]*B ").matcher(html).find());
        // The SBOM JSON is embedded HTML-escaped, so its quotes appear as &quot;.
        assertTrue(html.contains("&quot;bomFormat&quot;:&quot;CycloneDX&quot;"));
        assertTrue(html.contains("<tr><td>res.Texts.read(Texts.java:3)</td></tr>"));
        // The security report's CFI row links to its glossary entry.
        assertTrue(Pattern.compile("<td><a href=\"[^\"]*#glossary-(backwards-edge|sw)-cfi\"").matcher(html).find());
    }

    @Test
    void aReportLeftAtASecondPathByAnEarlierBuildIsReplaced(@TempDir Path dir) throws IOException {
        Path copy = Files.createDirectory(dir.resolve("copy"));
        Files.writeString(copy.resolve("demo-build-report.html"), "earlier build");
        // Emit is given two build-report targets, each a directory ending in a separator; the copy
        // directory already holds an older report with the same file name.
        build("-cp", appJars(dir), "-H:Emit=build-report=" + dir + File.separator + ",build-report=" + copy + File.separator, "-H:Name=demo", "-H:Path=" + dir);
        // Both files hold the same report, so the older text was overwritten.
        assertEquals(Files.readString(dir.resolve("demo-build-report.html")), Files.readString(copy.resolve("demo-build-report.html")));
    }
}
