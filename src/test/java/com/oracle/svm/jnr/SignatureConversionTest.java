/*
 * Checks the mapping from Java types to jnr-invoke native types, and the signatures built from
 * that mapping. Integral primitives map to unsigned native types, while arrays, jnr Pointers and C
 * pointer words map to POINTER. Any other reference type is rejected.
 */
package com.oracle.svm.jnr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.junit.jupiter.api.Test;

import jnr.invoke.NativeType;
import jnr.invoke.Signature;

class SignatureConversionTest {

    @Test
    void integersAreUnsignedAndReferencesArePointers() {
        assertEquals(NativeType.UINT, SignatureConversion.nativeTypeOf(int.class));
        assertEquals(NativeType.ULONG, SignatureConversion.nativeTypeOf(long.class));
        assertEquals(NativeType.POINTER, SignatureConversion.nativeTypeOf(double[].class));
        assertEquals(NativeType.POINTER, SignatureConversion.nativeTypeOf(jnr.ffi.Pointer.class));
        assertEquals(NativeType.POINTER, SignatureConversion.nativeTypeOf(CCharPointer.class));
        // String has no native form in this mapping, so the lookup throws instead of defaulting to
        // a pointer.
        assertThrows(IllegalArgumentException.class, () -> SignatureConversion.nativeTypeOf(String.class));
    }

    @Test
    void invokeSignatureKeepsTheJavaTypes() {
        // The first class is the result type and the rest are parameters, so this gives a
        // two-parameter signature returning ULONG.
        Signature signature = SignatureConversion.invokeSignature(long.class, int.class, byte[].class);
        assertEquals(2, signature.getParameterCount());
        assertEquals(NativeType.UINT, signature.getParameterType(0).nativeType());
        // Each parameter keeps its Java class alongside the native type, so byte[] stays visible
        // even though it travels as a POINTER.
        assertEquals(byte[].class, signature.getParameterType(1).javaType());
        assertEquals(NativeType.POINTER, signature.getParameterType(1).nativeType());
        assertEquals(NativeType.ULONG, signature.getResultType().nativeType());
    }
}
