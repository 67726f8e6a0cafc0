/*
 * Drives the configuration tool's entry point both in this JVM and in a child JVM. Two small
 * call-count profiles are merged: one is plain text and one is gzip-compressed. The result is read
 * back with the detached loader and compared. Help output is captured from standard out, and a
 * version mismatch must throw. Usage errors must end the process with code 2 and print a message.
 * Profiles come from a JSON template, so each case varies only the version, types, methods and
 * call-count records. Usage errors run out of process because they end the JVM.
 */
package com.oracle.svm.enterprise.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.enterprise.profiling.collect.ProfileDocument;
import com.oracle.svm.enterprise.profiling.collect.RecordBlock;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingDetachedLoader;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignedElement;

class ConfigurationEnterpriseToolTest {
    /**
     * JUnit gives each test a fresh temporary directory, and every profile and output path is
     * resolved inside it.
     */
    @TempDir Path dir;

    /**
     * Fills a fixed JSON skeleton in which every other profile kind stays an empty array, so only
     * call counts carry data. The arguments are pasted in raw, so they must already be valid JSON
     * fragments.
     */
    private static String profile(String version, String types, String methods, String callCounts) {
        return "{\"version\":\"" + version + "\",\"types\":[" + types + "],\"methods\":[" + methods + "],\"monitorProfiles\":[],\"virtualInvokeProfiles\":[]," +
                        "\"callCountProfiles\":[" + callCounts + "],\"conditionalProfiles\":[],\"samplingProfiles\":[]}";
    }

    /** The same two methods under other ids in each file; b.iprof is gzipped. */
    private Path[] writeProfiles(String versionOfB) throws IOException {
        // In a.iprof, type 1 is void and type 2 is Main. Methods 10 (main) and 11 (work) both have
        // signature [1,2]. A ctx lists frames as methodId:position joined by '<', so "11:3<10:7"
        // is work at position 3 called from main at position 7.
        Path a = Files.writeString(dir.resolve("a.iprof"), profile("0.4.0", "{\"id\":1,\"name\":\"void\"},{\"id\":2,\"name\":\"Main\"}",
                        "{\"id\":10,\"name\":\"main\",\"signature\":[1,2]},{\"id\":11,\"name\":\"work\",\"signature\":[1,2]}",
                        "{\"ctx\":\"10:0\",\"records\":[5]},{\"ctx\":\"11:3<10:7\",\"records\":[2]}"));
        Path b = dir.resolve("b.iprof");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(b))) {
            // Here the ids are renumbered: Main is 7 and void is 8, and [8,7] still names void
            // then Main. The expected sums below hold only if method 4 is treated as 10 and method
            // 3 as 11, by name and resolved signature.
            out.write(profile(versionOfB, "{\"id\":7,\"name\":\"Main\"},{\"id\":8,\"name\":\"void\"}",
                            "{\"id\":3,\"name\":\"work\",\"signature\":[8,7]},{\"id\":4,\"name\":\"main\",\"signature\":[8,7]}",
                            "{\"ctx\":\"4:0\",\"records\":[1]},{\"ctx\":\"3:3<4:7\",\"records\":[40]}").getBytes(StandardCharsets.UTF_8));
        }
        // a stays plain text while b is gzipped, so one merge run reads both encodings.
        return new Path[]{a, b};
    }

    @Test
    void mergesTwoProfilesIntoOneTheLoaderReadsBack() throws IOException {
        Path[] in = writeProfiles("0.4.0");
        Path merged = dir.resolve("out/merged.iprof");
        // The output lies in an "out" subdirectory that the test never creates, so the tool has to
        // create it.
        ConfigurationEnterpriseTool.main(new String[]{"merge-pgo-profiles", "--input-file=" + in[0], "--input-file=" + in[1], "--output-file=" + merged});

        ProfileDocument document = new ProfilingDetachedLoader().parseProfile(merged);
        // Maps the merged file's method ids to names, since the merged ids need not match the ids
        // of either input.
        Map<String, String> names = new HashMap<>();
        for (SignedElement method : document.getElementLists().getMethods()) {
            names.put(String.valueOf(method.getId()), method.getName());
        }
        Map<String, Long> counts = new HashMap<>();
        // Rewrites each ctx from ids to names frame by frame, so "4:0" becomes "main:0" and the
        // check does not depend on the ids the merge assigns.
        for (RecordBlock block : document.getRecordsByKind().recordsOf(ProfilingKind.CALL_COUNT.getCode())) {
            StringBuilder ctx = new StringBuilder();
            for (String frame : block.getCtx().split("<")) {
                String[] position = frame.split(":");
                // The '<' separator goes only between frames, never before the first one.
                ctx.append(ctx.isEmpty() ? "" : "<").append(names.get(position[0])).append(':').append(position[1]);
            }
            // Each block here holds a single count, so only records[0] is kept; a second block
            // with the same ctx would overwrite the first.
            counts.put(ctx.toString(), block.getRecords()[0]);
        }
        // These are the sums of both inputs: main:0 is 5+1 = 6 and work:3<main:7 is 2+40 = 42.
        // Exactly these two contexts must remain.
        assertEquals(Map.of("main:0", 6L, "work:3<main:7", 42L), counts);
    }

    @Test
    void helpListsBothCommands() {
        // Keeps the real standard out so the finally block can restore it even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Autoflush is on and the charset is UTF-8, so everything printed is already in the buffer
        // when it is decoded below.
        System.setOut(new PrintStream(text, true, StandardCharsets.UTF_8));
        try {
            ConfigurationEnterpriseTool.main(new String[]{"help"});
        } finally {
            System.setOut(out);
        }
        String help = text.toString(StandardCharsets.UTF_8);
        // The whole help text is the failure message, so a mismatch shows what was actually
        // printed.
        assertTrue(help.contains("help ") && help.contains("merge-pgo-profiles        combine multiple profile files"), help);
    }

    @Test
    void incompatibleProfileVersionFailsTheMerge() throws IOException {
        // Input b claims version 0.3.0 while a is 0.4.0, and the thrown message must name the
        // older version.
        Path[] in = writeProfiles("0.3.0");
        RuntimeException e = assertThrows(RuntimeException.class, () -> ConfigurationEnterpriseTool.main(
                        new String[]{"merge-pgo-profiles", "--input-file=" + in[0], "--input-file=" + in[1], "--output-file=" + dir.resolve("m.iprof")}));
        assertTrue(e.getMessage().contains("version 0.3.0, is incompatible"), e.getMessage());
    }

    /** Runs the tool in a JVM of its own, since a usage error ends it; gives its exit code and error text. */
    private static String[] run(String... args) throws IOException, InterruptedException {
        // Starts the child with this JVM's own launcher, or with "java" on the PATH if the process
        // info reports none. It also passes the same class path so the tool class loads.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "-cp", System.getProperty("java.class.path"),
                        ConfigurationEnterpriseTool.class.getName()));
        command.addAll(List.of(args));
        // Standard error is merged into standard out, so a single stream carries the error text.
        Process tool = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a child that fills the pipe is not left
        // blocked.
        String output = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code comes first, as a string, so both results fit in one String array.
        return new String[]{String.valueOf(tool.waitFor()), output};
    }

    @Test
    void usageErrorsGiveTheirMessage() throws Exception {
        Path a = writeProfiles("0.4.0")[0];
        // Each case gives the expected message, then the one argument: no input file, no output
        // file, an argument without '=', and an unknown option name.
        String[][] cases = {
                        {"An input file is not specified.", "--output-file=" + dir.resolve("x.iprof")},
                        {"An output file is not specified.", "--input-file=" + a},
                        {"Format is not valid: input.", "input"},
                        {"Unknown option: --bogus", "--bogus=1"}};
        for (String[] c : cases) {
            String[] result = run("merge-pgo-profiles", c[1]);
            // Every usage error must exit with code 2, and the child's output serves as the
            // failure message.
            assertEquals("2", result[0], result[1]);
            assertTrue(result[1].contains(c[0]), result[1]);
        }
    }
}
