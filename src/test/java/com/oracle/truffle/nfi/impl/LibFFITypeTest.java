/*
 * Checks the libffi backend's argument serialization through its generated nodes and library
 * exports. It covers array types with matching and other primitive arrays, closure types given a
 * float array, the empty member-key array of a library, and the argument count check on a function
 * call. Each serialized array is stored as an object reference in a NativeArgumentBuffer.
 */
package com.oracle.truffle.nfi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The libffi backend's argument serialization, through its generated nodes and exports. */
class LibFFITypeTest {

    @BeforeAll
    static void enterLanguage() {
        // Runs once before every test in the class, so the language instance exists before any
        // generated node is made.
        new NFILanguageImpl();
    }

    @Test
    void javaArraysGoByReference() throws Exception {
        LibFFIType.ArrayType ints = new LibFFIType.ArrayType(NativeSimpleType.SINT32);
        LibFFIType.ArrayType.SerializeHelperNode node = LibFFITypeFactory.ArrayTypeFactory.SerializeHelperNodeGen.create();
        // The buffer is sized for 16 bytes of primitives and 2 object slots, one slot for each
        // array serialized below.
        NativeArgumentBuffer buffer = new NativeArgumentBuffer(16, 2);
        int[] array = {1, 2};
        node.execute(ints, buffer, array);
        // A double[] is no int array, but it still has a pointer form of its own.
        double[] other = {1.5};
        node.execute(ints, buffer, other);
        // Both arrays are kept by reference in call order rather than copied.
        assertEquals(2, buffer.getObjectCount());
        assertSame(array, buffer.getObject(0));
        assertSame(other, buffer.getObject(1));
        // A String is neither the element type's array nor any other primitive array, so it is
        // rejected.
        assertThrows(UnsupportedTypeException.class, () -> node.execute(ints, new NativeArgumentBuffer(8, 1), "no array"));
    }

    @Test
    void longArrayGoesByReference() throws Exception {
        LibFFIType.ArrayType longs = new LibFFIType.ArrayType(NativeSimpleType.SINT64);
        NativeArgumentLibrary library = LibraryFactory.resolve(NativeArgumentLibrary.class).getUncached();
        NativeArgumentBuffer buffer = new NativeArgumentBuffer(8, 1);
        // The values need the full 64 bits, yet the array itself is stored, not its contents.
        long[] array = {1L << 40, -1};
        library.serialize(longs, buffer, array);
        assertSame(array, buffer.getObject(0));
    }

    @Test
    void closureTypeTakesPointerValues() throws Exception {
        // The closure's signature has an env return type and no parameters; only the value given
        // for the closure itself is serialized here.
        LibFFIType.ClosureType type = new LibFFIType.ClosureType(new LibFFISignature(new LibFFIType.EnvType(), new LibFFIType[0]));
        NativeArgumentLibrary library = LibraryFactory.resolve(NativeArgumentLibrary.class).getUncached(type);
        NativeArgumentBuffer buffer = new NativeArgumentBuffer(8, 1);
        float[] data = {2f};
        // A float array is accepted for the closure parameter and, like the arrays above, kept by
        // reference.
        library.serialize(type, buffer, data);
        assertSame(data, buffer.getObject(0));
    }

    @Test
    void libraryHasNoMemberNames() throws Exception {
        Object keys = new LibFFILibrary.EmptyKeysArray();
        InteropLibrary interop = LibraryFactory.resolve(InteropLibrary.class).getUncached(keys);
        assertEquals(0, interop.getArraySize(keys));
        // The array is empty, so even index 0 is out of range.
        assertThrows(InvalidArrayIndexException.class, () -> interop.readArrayElement(keys, 0));
    }

    @Test
    void callChecksArgumentCount() {
        LibFFISignature signature = new LibFFISignature(new LibFFIType.EnvType(), new LibFFIType[]{new LibFFIType.ArrayType(NativeSimpleType.DOUBLE)});
        FunctionExecuteNode node = FunctionExecuteNodeGen.create();
        // The signature declares one parameter but the call passes none, so execution fails with
        // ArityException.
        assertThrows(ArityException.class, () -> node.execute(new NativePointer(0x1000), signature, new Object[0]));
    }
}
