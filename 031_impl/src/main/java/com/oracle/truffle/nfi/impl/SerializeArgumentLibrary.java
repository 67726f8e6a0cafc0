package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryFactory;

/**
 * Writes a value into a native argument buffer as a pointer argument. Java arrays of ints, floats
 * and doubles go by reference; other values have no pointer form.
 */
public abstract class SerializeArgumentLibrary extends Library {

    private static final LibraryFactory<SerializeArgumentLibrary> FACTORY = new LibraryFactory<>(SerializeArgumentLibrary.class, IntArrayConversion.class, FloatArrayConversion.class,
                    DoubleArrayConversion.class) {
        @Override
        protected SerializeArgumentLibrary createDispatchImpl(int limit) {
            return new Dispatch();
        }

        @Override
        protected SerializeArgumentLibrary createDefault(Object receiver) {
            Class<?> receiverClass = receiver.getClass();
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

    public void putPointer(Object receiver, NativeArgumentBuffer buffer, int ptrSize) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{receiver});
    }

    /** The default export for int[]. */
    static final class IntArrayConversion {

        private IntArrayConversion() {
        }

        static void putPointer(int[] array, NativeArgumentBuffer buffer, int ptrSize) {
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

    /** Serves every receiver through the library of its class. */
    private static final class Dispatch extends SerializeArgumentLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        @Override
        public void putPointer(Object receiver, NativeArgumentBuffer buffer, int ptrSize) throws UnsupportedTypeException {
            FACTORY.getUncached(receiver).putPointer(receiver, buffer, ptrSize);
        }
    }
}
