/*
 * Lowers two string constants to the binary heap format with ConstantBinaryFormat set to BIN and
 * checks the exact bytes: one record per string in definition order, then an object list at the
 * end. The lowerer writes each string's offset back into its StringType. It records where the
 * object list starts in the BinaryConstantData held by the code buffer.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseJSCodeBuffer;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageOptions;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.webimage.object.ConstantIdentityMapping;
import com.oracle.svm.webimage.object.ObjectInspector.StringType;

import jdk.graal.compiler.options.OptionKey;
import jdk.vm.ci.meta.JavaConstant;

class BinaryBootImageHeapLowererTest {

    @AfterEach
    void clearSingletons() {
        ImageSingletons.clear();
    }

    @Test
    void stringSegmentsThenObjectList() {
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        values.put(EnterpriseWebImageOptions.ConstantBinaryFormat, EnterpriseWebImageOptions.BinaryFormat.BIN);
        HostedOptionValues options = new HostedOptionValues(values);
        ImageSingletons.add(HostedOptionValues.class, options);

        ConstantIdentityMapping mapping = new ConstantIdentityMapping();
        StringType hi = new StringType(JavaConstant.forInt(0), "hi");
        StringType accent = new StringType(JavaConstant.forInt(1), "\u00e9");
        mapping.define(hi, "s0");
        // The second string is defined with no name, yet it is still written out and gets an
        // offset.
        mapping.define(accent, null);
        EnterpriseJSCodeBuffer buffer = new EnterpriseJSCodeBuffer(options);

        BinaryBootImageHeapLowerer.lowerToBinary(mapping, new JSCodeGenTool(null, buffer));

        BinaryConstantData data = buffer.getBinaryConstantData();
        assertEquals(0, hi.offset);
        // Each record here takes five bytes: the type byte, one further byte, the length and two
        // content bytes. So the second record starts at 5 and the object list at 10.
        assertEquals(5, accent.offset);
        assertEquals(10, data.getObjectListOffset());
        // The length counts UTF-8 bytes, not chars: é is one char but the two bytes 0xc3 0xa9. The
        // closing bytes 2, 0, 5 match the string count followed by both offsets.
        assertArrayEquals(new byte[]{
                        0x0f, 0, 2, 'h', 'i',
                        0x0f, 1, 2, (byte) 0xc3, (byte) 0xa9,
                        2, 0, 5}, data.getByteArray());
        assertEquals(0x0f, BinaryBootImageHeapLowerer.getObjectTypeByte(hi));
    }
}
