package com.oracle.svm.enterprise.truffle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.truffle.TruffleBaseFeature;
import com.oracle.truffle.polyglot.enterprise.PolyglotIsolateHostFeatureEnabled;

import jdk.graal.compiler.options.OptionKey;

/** The image hosts polyglot isolates only with the Truffle base feature, JNI and spawned isolates. */
class PolyglotIsolateHostFeatureTest {

    @AfterEach
    void clearSingletons() {
        ImageSingletons.clear();
    }

    /**
     * Returns whether the feature registered the PolyglotIsolateHostFeatureEnabled marker under
     * the given Truffle and SpawnIsolates settings.
     */
    private static boolean hostsIsolates(boolean truffle, boolean spawnIsolates) {
        // Cleared on every call because the test calls this three times. A base feature left from
        // an earlier call would otherwise count for the next one.
        ImageSingletons.clear();
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        values.put(SubstrateOptions.SpawnIsolates, spawnIsolates);
        ImageSingletons.add(HostedOptionValues.class, new HostedOptionValues(values));
        if (truffle) {
            // The base feature registers itself when it is created.
            new TruffleBaseFeature();
        }
        PolyglotIsolateHostFeature feature = new PolyglotIsolateHostFeature();
        feature.afterRegistration(null);
        if (!ImageSingletons.contains(PolyglotIsolateHostFeatureEnabled.class)) {
            // Without the marker there is nothing to register: the access is not even looked at.
            feature.beforeAnalysis(null);
            return false;
        }
        return true;
    }

    @Test
    void hostsIsolatesWhenAllConditionsHold() {
        assertTrue(hostsIsolates(true, true));
        // Dropping any single condition must leave the marker unregistered.
        assertFalse(hostsIsolates(false, true));
        assertFalse(hostsIsolates(true, false));
    }
}
