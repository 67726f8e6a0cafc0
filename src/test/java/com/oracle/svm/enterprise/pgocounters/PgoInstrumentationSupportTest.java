/*
 * Checks the shutdown hook of PgoInstrumentationSupport. Run in-process, it writes the profile
 * file named by ProfilesDumpFile; run as a real JVM shutdown hook with a path in a missing folder,
 * it must end the child process with status 255. Option values reach the hook through a
 * RuntimeOptionValues singleton, which is cleared after each test.
 */
package com.oracle.svm.enterprise.pgocounters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.core.option.RuntimeOptionValues;

import jdk.graal.compiler.options.OptionKey;

/** The final profile dump that an instrumented image runs as it shuts down. */
class PgoInstrumentationSupportTest {

    @AfterEach
    void clear() {
        // Each test adds its own RuntimeOptionValues, so the registry is emptied between them.
        ImageSingletons.clear();
    }

    private static void dumpTo(Path file) {
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        values.put(PgoInstrumentationSupport.Options.ProfilesDumpFile, file.toString());
        ImageSingletons.add(RuntimeOptionValues.class, new RuntimeOptionValues(values));
    }

    @Test
    void theShutdownHookWritesTheProfileWithoutPeriodicDumps(@TempDir Path dir) {
        dumpTo(dir.resolve("app.iprof"));
        // The hook is run directly, with no periodic dump started first.
        new PgoInstrumentationSupport().shutdownHook().run();
        assertTrue(Files.exists(dir.resolve("app.iprof")));
    }

    /** A JVM whose shutdown hook fails to write the profile into a missing folder. */
    public static void main(String[] args) {
        dumpTo(Path.of(args[0]));
        // Returning from main starts JVM shutdown, which runs the hook.
        Runtime.getRuntime().addShutdownHook(new Thread(new PgoInstrumentationSupport().shutdownHook()));
    }

    @Test
    void aFailedFinalDumpEndsTheProcessWithAnErrorStatus(@TempDir Path dir) throws Exception {
        // Relaunches the same java executable with this JVM's flags and class path, running main
        // with a path whose parent folder does not exist.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), PgoInstrumentationSupportTest.class.getName(), dir.resolve("missing/app.iprof").toString()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        // Waits at most 60 seconds; a hung hook leaves ended false, and the forced destroy keeps
        // the child from outliving the test.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        assertTrue(ended, "the process hangs in its shutdown hook");
        // The child's combined output serves as the failure message.
        assertEquals(255, process.exitValue(), Files.readString(dir.resolve("out.txt")));
    }
}
