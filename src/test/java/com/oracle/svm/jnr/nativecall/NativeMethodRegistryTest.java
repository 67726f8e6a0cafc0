/*
 * Checks that each runtime helper used by the native call stubs resolves to a real Java method
 * with the expected name or declaring class.
 */
package com.oracle.svm.jnr.nativecall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.oracle.svm.jnr.NativeMemoryUtil;
import com.oracle.svm.jnr.ffi.SubstratePointer;

class NativeMethodRegistryTest {

    @Test
    void everyHelperTheStubsCallIsFound() {
        // fromName looks a helper up by its enum constant name and returns the same constant as
        // direct access.
        assertEquals("firstElementAddress", NativeMethodRegistry.RuntimeHelperMethod.fromName("ADDRESS_OF_ARRAY").getJavaMethod().getName());
        assertEquals(NativeMemoryUtil.class, NativeMethodRegistry.RuntimeHelperMethod.CLOSE_PINNED_OBJECT.getJavaMethod().getDeclaringClass());
        assertEquals(SubstratePointer.class, NativeMethodRegistry.RuntimeHelperMethod.BOXE_TO_JNR_POINTER.getJavaMethod().getDeclaringClass());
        assertEquals("toWord", NativeMethodRegistry.RuntimeHelperMethod.UNBOX_JNR_POINTER.getJavaMethod().getName());
    }
}
