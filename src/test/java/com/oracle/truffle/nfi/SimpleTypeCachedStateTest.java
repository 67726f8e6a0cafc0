/*
 * Builds to-native and from-native nodes for single simple types from their factories and checks
 * the conversions. The conversions checked are coercion to int and double, pass-through for
 * nullable values, and reinterpretation of unsigned values. A static block registers an interop
 * export for a test-only null type before any test runs.
 */
package com.oracle.truffle.nfi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import org.junit.jupiter.api.Test;

/** The conversion nodes of the simple types, made through their generated factories. */
class SimpleTypeCachedStateTest {

    /** A null value of another language: it exports isNull. */
    static final class NullValue {
    }

    static {
        // The export makes every NullValue answer isNull with true, which the NULLABLE conversion
        // relies on in nullToNative.
        LibraryExport.register(NullValue.class, new LibraryExport<InteropLibrary>(InteropLibrary.class, NullValue.class, false) {
            @Override
            protected InteropLibrary createUncached(Object receiver) {
                // The same anonymous library serves the uncached and cached cases, accepting only
                // NullValue receivers.
                return new InteropLibrary() {
                    @Override
                    public boolean accepts(Object value) {
                        return value instanceof NullValue;
                    }

                    @Override
                    public boolean isNull(Object value) {
                        return true;
                    }
                };
            }

            @Override
            protected InteropLibrary createCached(Object receiver) {
                return createUncached(receiver);
            }
        });
    }

    private static ConvertTypeNode toNative(NativeSimpleType type) {
        // Each call makes a new node from the type's cached factory, so no specialization state is
        // shared between tests.
        return SimpleTypeCachedState.get(type).toNative.createNode();
    }

    @Test
    void intToNative() throws Exception {
        ConvertTypeNode node = toNative(NativeSimpleType.SINT32);
        assertEquals(42, node.execute(null, 42));
        // A double is truncated toward zero, so 3.9 becomes 3, and true becomes 1.
        assertEquals(3, node.execute(null, 3.9));
        assertEquals(1, node.execute(null, true));
        // Unsigned values keep their low 32 bits.
        assertEquals(-1, node.execute(null, 0xFFFF_FFFFL));
        // Strings are not parsed, so "42" is rejected even though it holds a number.
        assertThrows(UnsupportedTypeException.class, () -> node.execute(null, "42"));
    }

    @Test
    void doubleToNative() throws Exception {
        ConvertTypeNode node = toNative(NativeSimpleType.DOUBLE);
        assertEquals(2.5, node.execute(null, 2.5));
        assertEquals(7.0, node.execute(null, 7));
        // Booleans map to 0.0 or 1.0, so false gives 0.0, while an arbitrary object is rejected.
        assertEquals(0.0, node.execute(null, false));
        assertThrows(UnsupportedTypeException.class, () -> node.execute(null, new Object()));
    }

    @Test
    void doubleToNativeUncached() throws Exception {
        // The uncached instance must give the same result as a created node.
        ConvertTypeNode node = SimpleTypeCachedState.get(NativeSimpleType.DOUBLE).toNative.getUncachedInstance();
        assertEquals(2.5, node.execute(null, 2.5));
    }

    @Test
    void nullToNative() throws Exception {
        ConvertTypeNode node = toNative(NativeSimpleType.NULLABLE);
        // A foreign null becomes a Java null, while any other value is returned as the same
        // reference.
        assertNull(node.execute(null, new NullValue()));
        Object other = "text";
        assertSame(other, node.execute(null, other));
    }

    @Test
    void unsignedFromNative() throws Exception {
        // The byte -1 has all 8 bits set, so read as unsigned it is 255, widened to a short so the
        // value stays positive.
        assertEquals((short) 255, SimpleTypeCachedState.get(NativeSimpleType.UINT8).fromNative.createNode().execute(null, (byte) -1));
        // The int -1 read as unsigned 32-bit is 4294967295, which needs a long.
        assertEquals(0xFFFF_FFFFL, SimpleTypeCachedState.get(NativeSimpleType.UINT32).fromNative.createNode().execute(null, -1));
        // Going to native, 128 keeps its low 8 bits, 0x80, which as a Java byte is -128.
        assertEquals((byte) 0x80, toNative(NativeSimpleType.UINT8).execute(null, 128));
    }
}
