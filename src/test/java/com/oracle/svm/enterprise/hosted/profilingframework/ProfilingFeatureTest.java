/*
 * Runs the image builder with profiling enabled and checks the instrumentation singletons it
 * registers. These are PGOInstrumentation, and PGOInstrumentationData over the OffHeapStorage that
 * the data object holds. Counters are 64 bits wide by default and 32 bits with
 * PGOUse32BitCounters. Combining 32-bit counters with method timestamps must end the builder with
 * exit code 1 and an error message.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.oracle.svm.enterprise.hosted.profilingframework.instrument.Instrumentation;
import com.oracle.svm.enterprise.hosted.profilingframework.instrument.PGOInstrumentation;
import com.oracle.svm.enterprise.profiling.framework.InstrumentationData;
import com.oracle.svm.enterprise.profiling.framework.OffHeapStorage;
import com.oracle.svm.enterprise.profiling.framework.PGOInstrumentationData;
import com.oracle.svm.hosted.ImageBuilderStart;

class ProfilingFeatureTest {

    @AfterEach
    void clearSingletons() {
        ImageSingletons.clear();
    }

    private static void build(String... args) {
        // Builder output is discarded; exit code 0 means the build finished.
        assertEquals(0, ImageBuilderStart.run(args, new PrintStream(new ByteArrayOutputStream())));
    }

    @Test
    void instrumentedBuildInstallsPgoInstrumentationOnOffHeapCounters() {
        build("-H:+ProfilingEnabled", "-H:Path=target");
        assertInstanceOf(PGOInstrumentation.class, ImageSingletons.lookup(Instrumentation.class));
        InstrumentationData data = ImageSingletons.lookup(InstrumentationData.class);
        assertInstanceOf(PGOInstrumentationData.class, data);
        InstrumentationData.Storage storage = ImageSingletons.lookup(InstrumentationData.Storage.class);
        assertInstanceOf(OffHeapStorage.class, storage);
        // The storage registered on its own key is the same object the data reads through
        // storage().
        assertSame(storage, data.storage());
        assertEquals(InstrumentationData.CounterWordSize.Bits64, storage.counterWordSize());
    }

    @Test
    void thirtyTwoBitCountersNarrowTheCountersAndRefuseTimestamps() {
        build("-H:+ProfilingEnabled", "-H:+PGOUse32BitCounters", "-H:Path=target");
        // The storage singleton left by this build reports 32-bit counters.
        assertEquals(InstrumentationData.CounterWordSize.Bits32, InstrumentationData.Storage.singleton().counterWordSize());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output goes to out with autoflush on, so the error text can be searched after the run
        // returns 1.
        assertEquals(1, ImageBuilderStart.run(new String[]{"-H:+ProfilingEnabled", "-H:+PGOUse32BitCounters", "-H:+ProfileMethodTimestamps"}, new PrintStream(out, true)));
        // The printed output doubles as the failure message, so a mismatch shows what the builder
        // said.
        assertTrue(out.toString().contains("doesn't support 32bit size counters"), out.toString());
    }
}
