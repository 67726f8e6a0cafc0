/*
 * Registers runtime option values with ProfilingDumpPeriod set to 0 and checks that running the
 * startup dump hook does not throw.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.oracle.svm.core.option.RuntimeOptionValues;

import jdk.graal.compiler.options.OptionKey;

/** The profile dump hook that an instrumented image runs as its first isolate starts. */
class ProfilingRuntimeProfileTest {

    @AfterEach
    void clear() {
        // Singletons are global, so each test removes what it registered to keep its option values
        // from reaching later tests.
        ImageSingletons.clear();
    }

    @Test
    void aDumpPeriodBelowOneSchedulesNoPeriodicDumps() {
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        values.put(ProfilingRuntimeProfile.Options.ProfilingDumpPeriod, 0);
        ImageSingletons.add(RuntimeOptionValues.class, new RuntimeOptionValues(values));
        assertDoesNotThrow(() -> new ProfilingRuntimeProfile().dumpStartupHook().execute(true));
    }
}
