package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryFactory;

/**
 * Writes a value into a native argument buffer as a pointer argument. Java arrays of primitives go
 * by reference; other values have no pointer form.
 */
public abstract class SerializeArgumentLibrary extends Library {

    /**
     * The eight conversion classes are default exports, one per primitive array type, and are
     * found through this factory.
     */
    private static final LibraryFactory<SerializeArgumentLibrary> FACTORY = new LibraryFactory<>(SerializeArgumentLibrary.class, IntArrayConversion.class, FloatArrayConversion.class,
                    DoubleArrayConversion.class, LongArrayConversion.class, ByteArrayConversion.class, ShortArrayConversion.class, CharArrayConversion.class, BooleanArrayConversion.class) {
        @Override
        protected SerializeArgumentLibrary createDispatchImpl(int limit) {
            return new Dispatch();
        }

        @Override
        protected SerializeArgumentLibrary createDefault(Object receiver) {
            // The class is taken once. Accepts then compares exact classes, so null and other
            // classes are refused.
            Class<?> receiverClass = receiver.getClass();
            // The default library overrides nothing else, so putPointer throws
            // UnsupportedTypeException and putString takes only strings.
            return new SerializeArgumentLibrary() {
                @Override
                public boolean accepts(Object value) {
                    return value != null && value.getClass() == receiverClass;
                }
            };
        }
    };

    protected SerializeArgumentLibrary() {
    }

    /**
     * Reached by any receiver without an export of its own: it has no pointer form.
     */
    public void putPointer(Object receiver, NativeArgumentBuffer buffer, int ptrSize) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{receiver});
    }

    /** Writes a string argument: a Java string goes by reference; other values have no string form. */
    public void putString(Object receiver, NativeArgumentBuffer buffer, int ptrSize) throws UnsupportedTypeException {
        // A null receiver fails this check too and is reported as unsupported.
        if (!(receiver instanceof String)) {
            throw UnsupportedTypeException.create(new Object[]{receiver});
        }
        // The string is kept as a managed object behind a zero pointer slot, the same way the
        // arrays are.
        buffer.putObject(receiver, ptrSize);
    }

    /** The default export for int[]. */
    static final class IntArrayConversion {

        private IntArrayConversion() {
        }

        static void putPointer(int[] array, NativeArgumentBuffer buffer, int ptrSize) {
            // The slot stays zero here; the array itself is kept in the buffer, in argument order.
            buffer.putObject(array, ptrSize);
        }
    }

    /** The default export for float[]. */
    static final class FloatArrayConversion {

        private FloatArrayConversion() {
        }

        static void putPointer(float[] array, NativeArgumentBuffer buffer, int ptrSize) {
            buffer.putObject(array, ptrSize);
        }
    }

    /** The default export for double[]. */
    static final class DoubleArrayConversion {

        private DoubleArrayConversion() {
        }

        static void putPointer(double[] array, NativeArgumentBuffer buffer, int ptrSize) {
            buffer.putObject(array, ptrSize);
        }
    }

    /** The default export for long[]. */
    static final class LongArrayConversion {

        private LongArrayConversion() {
        }

        static void putPointer(long[] array, NativeArgumentBuffer buffer, int ptrSize) {
            buffer.putObject(array, ptrSize);
        }
    }

    /** The default export for byte[]. */
    static final class ByteArrayConversion {

        private ByteArrayConversion() {
        }

        static void putPointer(byte[] array, NativeArgumentBuffer buffer, int ptrSize) {
            buffer.putObject(array, ptrSize);
        }
    }

    /** The default export for short[]. */
    static final class ShortArrayConversion {

        private ShortArrayConversion() {
        }

        static void putPointer(short[] array, NativeArgumentBuffer buffer, int ptrSize) {
            buffer.putObject(array, ptrSize);
        }
    }

    /** The default export for char[]. */
    static final class CharArrayConversion {

        private CharArrayConversion() {
        }

        static void putPointer(char[] array, NativeArgumentBuffer buffer, int ptrSize) {
            buffer.putObject(array, ptrSize);
        }
    }

    /** The default export for boolean[]. */
    static final class BooleanArrayConversion {

        private BooleanArrayConversion() {
        }

        static void putPointer(boolean[] array, NativeArgumentBuffer buffer, int ptrSize) {
            buffer.putObject(array, ptrSize);
        }
    }

    /** Serves every receiver through the library of its class. */
    private static final class Dispatch extends SerializeArgumentLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        /**
         * Only putPointer is forwarded. putString runs the base method, which decides by
         * instanceof alone and needs no export.
         */
        @Override
        public void putPointer(Object receiver, NativeArgumentBuffer buffer, int ptrSize) throws UnsupportedTypeException {
            FACTORY.getUncached(receiver).putPointer(receiver, buffer, ptrSize);
        }
    }
}
