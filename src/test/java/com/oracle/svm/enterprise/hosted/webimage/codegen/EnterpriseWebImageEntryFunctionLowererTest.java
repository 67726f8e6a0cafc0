/*
 * Checks the JavaScript that the entry function lowerer emits before the call into the image for
 * each ConstantBinaryFormat value. It also checks that the BINARY_LOAD resource declares the
 * loader functions and globals that the heap lowerer names. The options are read from the
 * HostedOptionValues image singleton, so each snippet is generated right after a fresh one is
 * registered.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageOptions;
import com.oracle.svm.enterprise.hosted.webimage.codegen.heap.EnterpriseJSBootImageHeapLowerer;

import jdk.graal.compiler.options.OptionKey;

class EnterpriseWebImageEntryFunctionLowererTest {

    @AfterEach
    void clearSingletons() {
        ImageSingletons.clear();
    }

    private static String preCall(EnterpriseWebImageOptions.BinaryFormat format) {
        // Clearing first makes each call start from only the option value it registers, even when
        // the helper runs twice in one test.
        ImageSingletons.clear();
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        values.put(EnterpriseWebImageOptions.ConstantBinaryFormat, format);
        ImageSingletons.add(HostedOptionValues.class, new HostedOptionValues(values));
        return new EnterpriseWebImageEntryFunctionLowerer().preCallSnippet(null).getCode();
    }

    @Test
    void binFormatFetchesTheHeapThatBinaryLoadReads() {
        String snippet = preCall(EnterpriseWebImageOptions.BinaryFormat.BIN);
        // With BIN the heap is fetched from config.image_heap_path, or else from the running
        // script's path with .bin appended, and stored in the global that the binary loader reads.
        assertTrue(snippet.contains("config.image_heap_path || runtime.getCurrentFile() + \".bin\""), snippet);
        assertTrue(snippet.contains(EnterpriseJSBootImageHeapLowerer.BINARY_HEAP_ACCESS + " = file"), snippet);
        // BASE64 needs no fetch before the call, so the snippet is empty.
        assertEquals("", preCall(EnterpriseWebImageOptions.BinaryFormat.BASE64));

        String loader = EnterpriseLowerableResources.BINARY_LOAD.getContent();
        // The loader's function names come from the heap lowerer's constants, so renaming one side
        // without the other fails here; both functions take the object list offset.
        assertTrue(loader.contains("function " + EnterpriseJSBootImageHeapLowerer.CONSTRUCT_STATIC_OBJECTS.getFunctionName() + "(objectListOffset)"));
        assertTrue(loader.contains("function " + EnterpriseJSBootImageHeapLowerer.LOAD_STATIC_OBJECTS.getFunctionName() + "(objectListOffset)"));
        assertTrue(loader.contains(EnterpriseJSBootImageHeapLowerer.BINARY_BUFFER) && loader.contains(EnterpriseJSBootImageHeapLowerer.ARRAY_CONSTRUCTORS));
    }
}
