package com.oracle.svm.enterprise.pgocounters;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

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
        new PgoInstrumentationSupport().shutdownHook().run();
        assertTrue(Files.exists(dir.resolve("app.iprof")));
    }
}
