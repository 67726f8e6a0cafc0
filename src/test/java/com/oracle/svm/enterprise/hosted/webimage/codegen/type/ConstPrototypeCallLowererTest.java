/*
 * Checks that the ConstantPrototypeCalls option, found by name in the ConstPrototypeCallLowerer
 * option table, is a Boolean. The lowerer is expected to be enabled while no value is set, and
 * registering false in HostedOptionValues must turn it off.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.oracle.svm.core.option.HostedOptionValues;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionKey;

class ConstPrototypeCallLowererTest {

    @AfterEach
    void clearSingletons() {
        ImageSingletons.clear();
    }

    @Test
    void optionTableTurnsPrototypeCallConstantsOff() {
        OptionDescriptor descriptor = new ConstPrototypeCallLowerer_Options_OptionDescriptors().get("ConstantPrototypeCalls");
        assertEquals(Boolean.class, descriptor.getOptionValueType());
        // This test has not registered option values yet and expects the lowerer to be enabled.
        assertTrue(ConstPrototypeCallLowerer.isEnabled());

        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        // The key is taken from the descriptor, so this checks that the table entry and the
        // lowerer read the same option.
        values.put(descriptor.getOptionKey(), false);
        ImageSingletons.add(HostedOptionValues.class, new HostedOptionValues(values));
        assertFalse(ConstPrototypeCallLowerer.isEnabled());
    }
}
