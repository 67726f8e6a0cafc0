/*
 * Checks the generated descriptor table of the enterprise Web Image options. It must hold exactly
 * one option, ConstantBinaryFormat of type BinaryFormat, and must not hold ConstantPrototypeCalls.
 * The test then checks that the binary heap lowerer is off with default options and on once that
 * option is set to BASE64.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.junit.jupiter.api.Test;

import com.oracle.svm.enterprise.hosted.webimage.codegen.heap.BinaryBootImageHeapLowerer;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;

class EnterpriseWebImageOptionsTest {

    @Test
    void binaryFormatOptionByNameSwitchesTheBinaryHeap() {
        EnterpriseWebImageOptions_OptionDescriptors table = new EnterpriseWebImageOptions_OptionDescriptors();
        OptionDescriptor descriptor = table.get("ConstantBinaryFormat");
        assertEquals(EnterpriseWebImageOptions.BinaryFormat.class, descriptor.getOptionValueType());
        assertEquals(EnterpriseWebImageOptions.ConstantBinaryFormat, descriptor.getOptionKey());
        // ConstantPrototypeCalls is found in ConstPrototypeCallLowerer's own descriptor table, so
        // this table must not know the name.
        assertNull(table.get("ConstantPrototypeCalls"));
        List<OptionDescriptor> all = new ArrayList<>();
        table.forEach(all::add);
        assertEquals(1, all.size());

        // Empty option values leave ConstantBinaryFormat at its default, and the binary heap is
        // expected to be off for it.
        assertFalse(BinaryBootImageHeapLowerer.isEnabled(new OptionValues(EconomicMap.create())));
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        values.put(descriptor.getOptionKey(), EnterpriseWebImageOptions.BinaryFormat.BASE64);
        assertTrue(BinaryBootImageHeapLowerer.isEnabled(new OptionValues(values)));
    }
}
