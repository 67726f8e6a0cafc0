/*
 * Checks that setting AOTInliner to true also writes TRUE for AOTPriorityInline into the same
 * value map. Setting it to false leaves AOTPriorityInline absent instead of writing false.
 */
package com.oracle.svm.enterprise.hosted.aotinliner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.graalvm.collections.EconomicMap;
import org.junit.jupiter.api.Test;

import com.oracle.svm.enterprise.core.EnterpriseOptions;

import jdk.graal.compiler.options.OptionKey;

/** Switching the AOT inliner on switches priority inlining on with it. */
class AOTInlinerOptionsTest {

    @Test
    void enablingTheInlinerEnablesPriorityInlining() {
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        // update writes into the map it is given, so the map can be inspected directly for the
        // effect on the other option.
        AOTInlinerOptions.AOTInliner.update(values, true);
        assertEquals(Boolean.TRUE, values.get(EnterpriseOptions.AOTPriorityInline));

        EconomicMap<OptionKey<?>, Object> off = EconomicMap.create();
        AOTInlinerOptions.AOTInliner.update(off, false);
        assertFalse(off.containsKey(EnterpriseOptions.AOTPriorityInline));
    }
}
