/*
 * Converts a managed interop value into the Java carrier that a native argument of one PanamaType
 * expects, with one subclass per native type. The static doConvert helpers take the value and an
 * InteropLibrary and ask for exactly one representation. Any UnsupportedMessageException from
 * interop becomes an UnsupportedTypeException that carries the offending value. Pointers try
 * several representations in turn, and strings are copied into freshly allocated native memory.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/** Converts a managed value to the Java value that a native argument of its type takes. */
abstract class ArgumentNode extends Node {

    /**
     * This is the native type whose carrier the node produces.
     */
    final PanamaType type;

    ArgumentNode(PanamaType type) {
        this.type = type;
    }

    /**
     * Gives the carrier value for the native argument, or throws UnsupportedTypeException when the
     * value cannot be represented.
     */
    abstract Object execute(Object value) throws UnsupportedTypeException;

    static UnsupportedTypeException unsupported(Object value) {
        // The value goes into a one-element array so the exception names the argument that failed.
        return UnsupportedTypeException.create(new Object[]{value});
    }

    abstract static class ToVOIDNode extends ArgumentNode {

        ToVOIDNode(PanamaType type) {
            super(type);
        }

        static Object doConvert(@SuppressWarnings("unused") Object value) {
            // A void slot carries no value, so the input is ignored.
            return null;
        }
    }

    abstract static class ToINT8Node extends ArgumentNode {

        ToINT8Node(PanamaType type) {
            super(type);
        }

        static byte doConvert(Object value, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                // Interop's asByte fails for values that do not fit in a byte, so 127 passes while
                // 300 or a string fails. The other integer and floating nodes follow the same
                // pattern with their own width.
                return interop.asByte(value);
            } catch (UnsupportedMessageException e) {
                throw unsupported(value);
            }
        }
    }

    abstract static class ToINT16Node extends ArgumentNode {

        ToINT16Node(PanamaType type) {
            super(type);
        }

        static short doConvert(Object value, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                return interop.asShort(value);
            } catch (UnsupportedMessageException e) {
                throw unsupported(value);
            }
        }
    }

    abstract static class ToINT32Node extends ArgumentNode {

        ToINT32Node(PanamaType type) {
            super(type);
        }

        static int doConvert(Object value, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                return interop.asInt(value);
            } catch (UnsupportedMessageException e) {
                throw unsupported(value);
            }
        }
    }

    abstract static class ToINT64Node extends ArgumentNode {

        ToINT64Node(PanamaType type) {
            super(type);
        }

        static long doConvert(Object value, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                return interop.asLong(value);
            } catch (UnsupportedMessageException e) {
                throw unsupported(value);
            }
        }
    }

    abstract static class ToFLOATNode extends ArgumentNode {

        ToFLOATNode(PanamaType type) {
            super(type);
        }

        static float doConvert(Object value, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                return interop.asFloat(value);
            } catch (UnsupportedMessageException e) {
                throw unsupported(value);
            }
        }
    }

    abstract static class ToDOUBLENode extends ArgumentNode {

        ToDOUBLENode(PanamaType type) {
            super(type);
        }

        static double doConvert(Object value, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                return interop.asDouble(value);
            } catch (UnsupportedMessageException e) {
                throw unsupported(value);
            }
        }
    }

    /** A pointer: a pointer object's address, 0 for null, or a number taken as an address. */
    abstract static class ToPointerNode extends ArgumentNode {

        ToPointerNode(PanamaType type) {
            super(type);
        }

        /**
         * This path is for values that are already pointers, and an UnsupportedMessageException
         * escapes as is, not as a type error.
         */
        static long putPointer(Object value, InteropLibrary interop) throws UnsupportedMessageException {
            return interop.asPointer(value);
        }

        static long putNull(@SuppressWarnings("unused") Object value, @SuppressWarnings("unused") InteropLibrary interop) {
            // A null value becomes the address 0.
            return 0L;
        }

        static long putGeneric(Object value, Node node, InteropLibrary interop, InlinedBranchProfile exception) throws UnsupportedTypeException {
            try {
                // A number is taken as the address directly, so 4096 becomes address 4096. Only
                // other values are asked to go native and are then read as a pointer. Swapping the
                // order would call toNative on plain numbers.
                if (interop.fitsInLong(value)) {
                    return interop.asLong(value);
                }
                interop.toNative(value);
                if (interop.isPointer(value)) {
                    return interop.asPointer(value);
                }
            } catch (UnsupportedMessageException e) {
                // falls through to the error below
            }
            // The profile marks this failure path as rarely taken.
            exception.enter(node);
            throw unsupported(value);
        }
    }

    /** A string goes to native as a C string, freed once the call no longer holds it. */
    abstract static class ToSTRINGNode extends ArgumentNode {

        ToSTRINGNode(PanamaType type) {
            super(type);
        }

        static Object doConvert(Object value, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                // A null value becomes the null segment, so native code receives a null pointer
                // instead of an allocation.
                if (interop.isNull(value)) {
                    return MemorySegment.NULL;
                }
                // allocateFrom copies the string as a NUL-terminated UTF-8 C string. The automatic
                // arena frees it once the returned segment is no longer reachable. asString fails
                // for non-string values, which ends in the type error below.
                return Arena.ofAuto().allocateFrom(interop.asString(value));
            } catch (UnsupportedMessageException e) {
                throw unsupported(value);
            }
        }
    }
}
