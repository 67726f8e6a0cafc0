/*
 * Describes the argument and return types of the libffi backend and how values of three of them
 * are written into a NativeArgumentBuffer. Each type carries its slot size, which
 * LibFFISignature.createBuffer sums to size the buffer. Array arguments go through
 * SerializeHelperNode: a Java array whose class fits the element type is written by reference.
 * Anything else, including a Java array that does not fit, falls back to
 * SerializeArgumentLibrary.putPointer. Closure arguments are written as the handle of a
 * LibFFIClosure, with managed executables wrapped first, and the environment slot is always a zero
 * pointer.
 */
package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.TruffleLanguage.ContextReference;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

/** A type of the libffi backend, with the size its values take in an argument buffer. */
abstract class LibFFIType {

    /**
     * Every pointer-sized type uses 8 bytes, and NativeArgumentBuffer writes a long for any size
     * other than 4. A signature of one array and one environment argument therefore gets a 16-byte
     * buffer.
     */
    static final int POINTER_SIZE = 8;

    /**
     * Bytes that one value of this type takes in the argument buffer, also counted against the
     * return type's size.
     */
    final int size;

    LibFFIType(int size) {
        this.size = size;
    }

    /** An array: it goes to native as a pointer to its elements. */
    static final class ArrayType extends LibFFIType {

        final NativeSimpleType elementType;

        ArrayType(NativeSimpleType elementType) {
            super(POINTER_SIZE);
            this.elementType = elementType;
        }

        /**
         * Delegates so that the helper node can specialize on the kind of value.
         */
        void serialize(NativeArgumentBuffer buffer, Object value, SerializeHelperNode helper) throws UnsupportedTypeException {
            helper.execute(this, buffer, value);
        }

        /** Writes an array argument: a Java array by reference, any other value as a pointer. */
        abstract static class SerializeHelperNode extends Node {

            abstract void execute(ArrayType arrayType, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException;

            /**
             * NFIContext counts any non-null Java array as a host object, so null takes the
             * interop route.
             */
            static boolean isHostObject(NFIContext ctx, Object value) {
                return ctx.isHostObject(value);
            }

            /**
             * The helper throws WrongTypeException when the array class does not fit the element
             * type; doGeneric catches it.
             */
            static void doHostObject(@SuppressWarnings("unused") ArrayType arrayType, NativeArgumentBuffer buffer, Object value, NFIContext ctx, HostObjectHelperNode helper)
                            throws UnsupportedTypeException, HostObjectHelperNode.WrongTypeException {
                helper.execute(buffer, ctx.asHostObject(value));
            }

            static void doInteropObject(@SuppressWarnings("unused") ArrayType arrayType, NativeArgumentBuffer buffer, Object value, @SuppressWarnings("unused") NFIContext ctx,
                            SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
                // Written by the serialize library using the 8-byte pointer size.
                serialize.putPointer(value, buffer, POINTER_SIZE);
            }

            static void doGeneric(ArrayType arrayType, NativeArgumentBuffer buffer, Object value, NFIContext ctx, SerializeArgumentLibrary serialize, HostObjectHelperNode helper)
                            throws UnsupportedTypeException {
                // Example: a long[] for a SINT64 array type is written by the host helper. A
                // double[] for the same type makes the helper throw, and the value then goes to
                // putPointer like any interop object.
                if (isHostObject(ctx, value)) {
                    try {
                        doHostObject(arrayType, buffer, value, ctx, helper);
                        return;
                    } catch (HostObjectHelperNode.WrongTypeException e) {
                        // an array of another element type: it may still convert to a pointer
                    }
                }
                doInteropObject(arrayType, buffer, value, ctx, serialize);
            }
        }

        /** Writes a Java array whose element type fits the array type. */
        abstract static class HostObjectHelperNode extends Node {

            abstract void execute(NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException, WrongTypeException;

            static HostObjectHelperNode create(ArrayType arrayType) {
                // The cached helper gets the pointer size and the element type, and picks the
                // accepted array classes from the element type.
                return LibFFITypeFactory.ArrayTypeFactory.CachedHostObjectHelperNodeGen.create(POINTER_SIZE, arrayType.elementType);
            }

            static HostObjectHelperNode getUncached(ArrayType arrayType) {
                // Builds a fresh cached helper on each call instead of sharing one instance.
                return create(arrayType);
            }

            /** The array's element type does not fit; the caller takes another way, so no stack trace. */
            static final class WrongTypeException extends RuntimeException {

                private static final long serialVersionUID = 1L;

                WrongTypeException() {
                    // No message and no cause, with suppression off and no writable stack trace,
                    // so throwing it costs little.
                    super(null, null, false, false);
                }
            }
        }

        /** Knows the Java array classes whose elements have the native element type. */
        abstract static class CachedHostObjectHelperNode extends HostObjectHelperNode {

            final int size;
            /**
             * Up to two classes per element type, with signed and unsigned kinds sharing one
             * mapping. 8-bit types take byte[] and boolean[], 16-bit types take short[] and
             * char[], and 32-bit, 64-bit, float and double types take one class each. Every other
             * element type takes none, so any host array goes to doOther.
             */
            final Class<?> arrayClass1;
            final Class<?> arrayClass2;

            CachedHostObjectHelperNode(int size, NativeSimpleType elementType) {
                this.size = size;
                switch (elementType) {
                    case UINT8, SINT8 -> {
                        arrayClass1 = byte[].class;
                        arrayClass2 = boolean[].class;
                    }
                    case UINT16, SINT16 -> {
                        arrayClass1 = short[].class;
                        arrayClass2 = char[].class;
                    }
                    case UINT32, SINT32 -> {
                        arrayClass1 = int[].class;
                        arrayClass2 = null;
                    }
                    case UINT64, SINT64 -> {
                        arrayClass1 = long[].class;
                        arrayClass2 = null;
                    }
                    case FLOAT -> {
                        arrayClass1 = float[].class;
                        arrayClass2 = null;
                    }
                    case DOUBLE -> {
                        arrayClass1 = double[].class;
                        arrayClass2 = null;
                    }
                    default -> {
                        arrayClass1 = null;
                        arrayClass2 = null;
                    }
                }
            }

            void doHostArray1(NativeArgumentBuffer buffer, Object value, SerializeArgumentLibrary lib) throws UnsupportedTypeException {
                // Either matching class is written the same way: as a pointer of the helper's
                // size, through the library.
                lib.putPointer(value, buffer, size);
            }

            void doHostArray2(NativeArgumentBuffer buffer, Object value, SerializeArgumentLibrary lib) throws UnsupportedTypeException {
                lib.putPointer(value, buffer, size);
            }

            static void doOther(@SuppressWarnings("unused") NativeArgumentBuffer buffer, @SuppressWarnings("unused") Object value) {
                // Tells doGeneric to try the interop route instead.
                throw new WrongTypeException();
            }
        }
    }

    /** A function pointer of a signature: a managed function goes to native as a closure. */
    static final class ClosureType extends LibFFIType {

        final LibFFISignature signature;

        ClosureType(LibFFISignature signature) {
            super(POINTER_SIZE);
            this.signature = signature;
        }

        Object deserializeRet(NativeArgumentBuffer buffer, @SuppressWarnings("unused") NFILanguageImpl language) {
            // Reads a pointer of this type's 8-byte size at the buffer's current position and
            // wraps it.
            return new NativePointer(buffer.getPointer(size));
        }

        static final class Serialize {

            private Serialize() {
            }

            static boolean isOther(Object value) {
                // A value that is already a LibFFIClosure takes doClosure; any other value is
                // treated as an executable or a pointer.
                return !(value instanceof LibFFIClosure);
            }

            static void doClosure(ClosureType type, NativeArgumentBuffer buffer, LibFFIClosure closure) {
                // Native code receives the handle the context assigned when the closure was
                // registered; handles count up from 1.
                buffer.putPointer(closure.handle, type.size);
            }

            static void doExecutableCached(ClosureType type, NativeArgumentBuffer buffer, @SuppressWarnings("unused") Object value, @SuppressWarnings("unused") Object cachedValue,
                            @SuppressWarnings("unused") InteropLibrary interop, @SuppressWarnings("unused") ContextReference<NFIContext> ctxRef, LibFFIClosure cachedClosure) {
                // Reuses a closure made once for the cached value, so repeated calls register no
                // new handle.
                doClosure(type, buffer, cachedClosure);
            }

            static void doExecutableSlowPath(ClosureType type, NativeArgumentBuffer buffer, Object value, ContextReference<NFIContext> ctxRef, @SuppressWarnings("unused") InteropLibrary interop) {
                // Creates and registers a new closure, and so takes a new handle, on every call.
                doClosure(type, buffer, LibFFIClosure.create(type.signature, value, ctxRef));
            }

            static void doPointer(ClosureType type, NativeArgumentBuffer buffer, Object value, @SuppressWarnings("unused") InteropLibrary interop, SerializeArgumentLibrary serializeLib)
                            throws UnsupportedTypeException {
                // A value that is not executable goes to native as a plain pointer.
                serializeLib.putPointer(value, buffer, type.size);
            }
        }
    }

    /** The environment pointer, which the native side puts in; the caller passes nothing. */
    static final class EnvType extends LibFFIType {

        EnvType() {
            super(POINTER_SIZE);
        }

        void serialize(NativeArgumentBuffer buffer, @SuppressWarnings("unused") Object value) {
            // The value is ignored; the slot is written as zero.
            buffer.putPointer(0, size);
        }

        Object deserializeRet(@SuppressWarnings("unused") NativeArgumentBuffer buffer, @SuppressWarnings("unused") NFILanguageImpl language) {
            // Valid only as an argument type, never as a return type.
            throw new UnsupportedOperationException("The environment is no return type.");
        }
    }
}
