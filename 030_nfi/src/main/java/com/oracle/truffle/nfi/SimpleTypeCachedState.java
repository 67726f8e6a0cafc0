/*
 * Maps each simple native type to a TypeCachedState that names its two conversion node factories,
 * and defines the conversions those factories produce. Signature building looks a state up with
 * get, or takes ARRAY or ENV directly. The To conversions then turn a managed value into what the
 * backend is given, and the From conversions turn what the backend returns into a managed value.
 * Each conversion class offers alternative static methods, one per kind of input: an exact Java
 * primitive, an interop value of the right kind, any number (through truncate), a boolean, or a
 * final case that throws what unsupported builds.
 */
package com.oracle.truffle.nfi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.oracle.truffle.nfi.NFIType.TypeCachedState;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.FromFP128Factory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.FromFP80Factory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.FromUInt16Factory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.FromUInt32Factory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.FromUInt8Factory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.InjectedFactory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.NopConvertFactory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.NothingFactory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.NullableToNativeFactory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.PointerFromNativeFactory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.ToDoubleFactory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.ToFP128Factory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.ToFP80Factory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.ToFloatFactory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.ToInt16Factory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.ToInt32Factory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.ToInt64Factory;
import com.oracle.truffle.nfi.SimpleTypeCachedStateFactory.ToInt8Factory;
import com.oracle.truffle.nfi.api.SerializableLibrary;
import com.oracle.truffle.nfi.backend.spi.BackendNativePointerLibrary;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.util.EnumMap;
import java.util.Map;

/**
 * The conversions of the simple native types. Integer conversions to native keep the low bits of
 * wider values, so that unsigned values pass as their signed bit pattern; unsigned values from
 * native widen to the next larger Java type.
 */
final class SimpleTypeCachedState {

    /**
     * Must be declared above the static block, because static initializers run in text order and
     * the block writes into this map. A type with no entry makes get return null.
     */
    private static final Map<NativeSimpleType, TypeCachedState> STATES = new EnumMap<>(NativeSimpleType.class);

    /** Arrays go to native as they are. */
    static final TypeCachedState ARRAY = state(NopConvertFactory.getInstance(), NopConvertFactory.getInstance());

    /** The environment argument: the backend injects it, so the caller passes nothing. */
    static final TypeCachedState ENV = new TypeCachedState(0, InjectedFactory.getInstance(), NothingFactory.getInstance());

    static {
        STATES.put(NativeSimpleType.VOID, state(NothingFactory.getInstance(), NothingFactory.getInstance()));
        // A signed byte from native already has the right Java value, so nothing is converted on
        // return.
        STATES.put(NativeSimpleType.SINT8, state(ToInt8Factory.getInstance(), NopConvertFactory.getInstance()));
        // Unsigned types share the signed To conversion, so 255 passes as the bit pattern of -1.
        // On return FromUInt8 widens it back, turning -1 into 255.
        STATES.put(NativeSimpleType.UINT8, state(ToInt8Factory.getInstance(), FromUInt8Factory.getInstance()));
        STATES.put(NativeSimpleType.SINT16, state(ToInt16Factory.getInstance(), NopConvertFactory.getInstance()));
        STATES.put(NativeSimpleType.UINT16, state(ToInt16Factory.getInstance(), FromUInt16Factory.getInstance()));
        STATES.put(NativeSimpleType.SINT32, state(ToInt32Factory.getInstance(), NopConvertFactory.getInstance()));
        STATES.put(NativeSimpleType.UINT32, state(ToInt32Factory.getInstance(), FromUInt32Factory.getInstance()));
        STATES.put(NativeSimpleType.SINT64, state(ToInt64Factory.getInstance(), NopConvertFactory.getInstance()));
        // No wider Java primitive exists, so an unsigned 64-bit value comes back as the long with
        // the same bits: 2^64-1 appears as -1.
        STATES.put(NativeSimpleType.UINT64, state(ToInt64Factory.getInstance(), NopConvertFactory.getInstance()));
        STATES.put(NativeSimpleType.FLOAT, state(ToFloatFactory.getInstance(), NopConvertFactory.getInstance()));
        STATES.put(NativeSimpleType.DOUBLE, state(ToDoubleFactory.getInstance(), NopConvertFactory.getInstance()));
        STATES.put(NativeSimpleType.FP80, state(ToFP80Factory.getInstance(), FromFP80Factory.getInstance()));
        STATES.put(NativeSimpleType.FP128, state(ToFP128Factory.getInstance(), FromFP128Factory.getInstance()));
        // A null pointer value goes to native as null, and a pointer that comes back is reduced to
        // its address.
        STATES.put(NativeSimpleType.POINTER, state(NullableToNativeFactory.getInstance(), PointerFromNativeFactory.getInstance()));
        // A string takes a null like any nullable value and comes back unconverted.
        STATES.put(NativeSimpleType.STRING, state(NullableToNativeFactory.getInstance(), NopConvertFactory.getInstance()));
        STATES.put(NativeSimpleType.OBJECT, state(NopConvertFactory.getInstance(), NopConvertFactory.getInstance()));
        STATES.put(NativeSimpleType.NULLABLE, state(NullableToNativeFactory.getInstance(), NopConvertFactory.getInstance()));
    }

    private SimpleTypeCachedState() {
    }

    private static TypeCachedState state(NodeFactory<? extends ConvertTypeNode> toNative, NodeFactory<? extends ConvertTypeNode> fromNative) {
        // Every simple type takes exactly one managed argument. Only ENV, built directly above,
        // uses 0.
        return new TypeCachedState(1, toNative, fromNative);
    }

    static TypeCachedState get(NativeSimpleType type) {
        return STATES.get(type);
    }

    /** The value of a number, cut to a long: integers as they are, fractions towards zero. */
    static long truncate(Object value, InteropLibrary interop) throws UnsupportedMessageException {
        // The checks run from the most exact to the least, so a value that fits in a long is never
        // routed through a double.
        if (interop.fitsInLong(value)) {
            return interop.asLong(value);
        } else if (interop.fitsInBigInteger(value)) {
            // longValue keeps the low 64 bits. 2^64+5 gives 5, and 2^63 gives Long.MIN_VALUE.
            return interop.asBigInteger(value).longValue();
        } else {
            // The cast drops the fraction towards zero: 3.9 gives 3 and -3.9 gives -3. By Java's
            // narrowing rules NaN gives 0 and out-of-range values saturate at the long limits. A
            // value that is not a number makes asDouble throw UnsupportedMessageException.
            return (long) interop.asDouble(value);
        }
    }

    static UnsupportedTypeException unsupported(Object value) {
        // The offending value is the only one recorded in the exception.
        return UnsupportedTypeException.create(new Object[]{value});
    }

    abstract static class NopConvert extends ConvertTypeNode {

        static Object doConvert(@SuppressWarnings("unused") NFIType type, Object value) {
            return value;
        }
    }

    /** A type without a value: nothing goes to native, and nothing comes back. */
    abstract static class Nothing extends ConvertTypeNode {

        static Object doConvert(@SuppressWarnings("unused") NFIType type, @SuppressWarnings("unused") Object value) {
            return null;
        }
    }

    /** An argument the backend supplies itself; the managed caller passes none. */
    abstract static class Injected extends ConvertTypeNode {

        static Object doConvert(@SuppressWarnings("unused") NFIType type, @SuppressWarnings("unused") Object value) {
            return null;
        }
    }

    /** Null values go to native as a null pointer, other values as they are. */
    abstract static class NullableToNative extends ConvertTypeNode {

        static Object doNull(@SuppressWarnings("unused") NFIType type, @SuppressWarnings("unused") Object value, @SuppressWarnings("unused") InteropLibrary interop) {
            return null;
        }

        static Object doObject(@SuppressWarnings("unused") NFIType type, Object value, @SuppressWarnings("unused") InteropLibrary interop) {
            return value;
        }
    }

    /** A pointer from native becomes its address; backend pointer objects are unwrapped. */
    abstract static class PointerFromNative extends ConvertTypeNode {

        static Object doNull(@SuppressWarnings("unused") NFIType type, @SuppressWarnings("unused") Object value) {
            // A null from native stands for address 0, so callers always get a long here.
            return 0L;
        }

        static Object doLong(@SuppressWarnings("unused") NFIType type, long value) {
            return value;
        }

        /**
         * A backend pointer object comes back as its address. Any other object is returned
         * unchanged.
         */
        static Object doObject(@SuppressWarnings("unused") NFIType type, Object value, BackendNativePointerLibrary library, Node node, InlinedConditionProfile isPointer) {
            // The profile records whether pointer objects were ever seen, so compiled code can
            // drop the branch that never ran.
            if (isPointer.profile(node, library.isPointer(value))) {
                try {
                    return library.asPointer(value);
                } catch (UnsupportedMessageException e) {
                    // isPointer already said yes, so a failing asPointer is not expected. Compiled
                    // code leaves to the interpreter, and the object is returned as it is.
                    CompilerDirectives.transferToInterpreter();
                    return value;
                }
            }
            return value;
        }
    }

    abstract static class ToInt8 extends ConvertTypeNode {

        static byte doPrimitive(@SuppressWarnings("unused") NFIType type, byte value) {
            return value;
        }

        static byte doChar(@SuppressWarnings("unused") NFIType type, char value) {
            // The cast keeps the low 8 bits: char 0x141 gives 0x41, which is 65.
            return (byte) value;
        }

        static byte doByte(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop) throws UnsupportedMessageException {
            return interop.asByte(value);
        }

        static byte doNumber(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop, Node node, InlinedBranchProfile exception) throws UnsupportedTypeException {
            try {
                // Truncation and then the cast keep the low 8 bits: 300 gives 44, 255 gives -1 and
                // 3.7 gives 3.
                return (byte) truncate(value, interop);
            } catch (UnsupportedMessageException e) {
                // Marks this rare branch as taken, so compiled code that never saw a failure can
                // leave it out.
                exception.enter(node);
                throw unsupported(value);
            }
        }

        static byte doBoolean(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                // true goes to native as 1 and false as 0.
                return (byte) (interop.asBoolean(value) ? 1 : 0);
            } catch (UnsupportedMessageException e) {
                throw unsupported(value);
            }
        }

        static byte doFail(@SuppressWarnings("unused") NFIType type, Object value) throws UnsupportedTypeException {
            throw unsupported(value);
        }
    }

    abstract static class ToInt16 extends ConvertTypeNode {

        static Object doPrimitive(@SuppressWarnings("unused") NFIType type, short value) {
            return value;
        }

        static Object doShort(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop) throws UnsupportedMessageException {
            return interop.asShort(value);
        }

        static Object doNumber(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop, Node node, InlinedBranchProfile exception) throws UnsupportedTypeException {
            try {
                // The cast keeps the low 16 bits: 70000 gives 4464, and 65535 gives -1.
                return (short) truncate(value, interop);
            } catch (UnsupportedMessageException e) {
                exception.enter(node);
                throw unsupported(value);
            }
        }

        static Object doBoolean(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                return (short) (interop.asBoolean(value) ? 1 : 0);
            } catch (UnsupportedMessageException e) {
                throw unsupported(value);
            }
        }

        static Object doFail(@SuppressWarnings("unused") NFIType type, Object value) throws UnsupportedTypeException {
            throw unsupported(value);
        }
    }

    abstract static class ToInt32 extends ConvertTypeNode {

        static Object doPrimitive(@SuppressWarnings("unused") NFIType type, int value) {
            return value;
        }

        static Object doInt(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop) throws UnsupportedMessageException {
            return interop.asInt(value);
        }

        static Object doNumber(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop, Node node, InlinedBranchProfile exception) throws UnsupportedTypeException {
            try {
                // The cast keeps the low 32 bits: 2^32+7 gives 7, and 4294967295 gives -1.
                return (int) truncate(value, interop);
            } catch (UnsupportedMessageException e) {
                exception.enter(node);
                throw unsupported(value);
            }
        }

        static Object doBoolean(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                return interop.asBoolean(value) ? 1 : 0;
            } catch (UnsupportedMessageException e) {
                throw unsupported(value);
            }
        }

        static Object doFail(@SuppressWarnings("unused") NFIType type, Object value) throws UnsupportedTypeException {
            throw unsupported(value);
        }
    }

    abstract static class ToInt64 extends ConvertTypeNode {

        static Object doPrimitive(@SuppressWarnings("unused") NFIType type, long value) {
            return value;
        }

        static Object doLong(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop) throws UnsupportedMessageException {
            return interop.asLong(value);
        }

        static Object doNumber(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop, Node node, InlinedBranchProfile exception) throws UnsupportedTypeException {
            try {
                // The truncated long is passed through with no further narrowing.
                return truncate(value, interop);
            } catch (UnsupportedMessageException e) {
                exception.enter(node);
                throw unsupported(value);
            }
        }

        static Object doBoolean(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                return interop.asBoolean(value) ? 1L : 0L;
            } catch (UnsupportedMessageException e) {
                throw unsupported(value);
            }
        }

        static Object doFail(@SuppressWarnings("unused") NFIType type, Object value) throws UnsupportedTypeException {
            throw unsupported(value);
        }
    }

    abstract static class ToFloat extends ConvertTypeNode {

        static Object doPrimitive(@SuppressWarnings("unused") NFIType type, float value) {
            return value;
        }

        static Object doPrimitive(@SuppressWarnings("unused") NFIType type, double value) {
            // A double narrows to the nearest float, and a double beyond float range becomes an
            // infinity.
            return (float) value;
        }

        static Object doFloat(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop) throws UnsupportedMessageException {
            return interop.asFloat(value);
        }

        static Object doNumber(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop, Node node, InlinedBranchProfile exception) throws UnsupportedTypeException {
            try {
                // Values that are exactly a double take the double path. An integer that is not,
                // such as 2^53+1, goes through truncate as an exact long, and only the float cast
                // rounds it.
                return interop.fitsInDouble(value) ? (float) interop.asDouble(value) : (float) truncate(value, interop);
            } catch (UnsupportedMessageException e) {
                exception.enter(node);
                throw unsupported(value);
            }
        }

        static Object doBoolean(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                return interop.asBoolean(value) ? 1.0f : 0.0f;
            } catch (UnsupportedMessageException e) {
                throw unsupported(value);
            }
        }

        static Object doFail(@SuppressWarnings("unused") NFIType type, Object value) throws UnsupportedTypeException {
            throw unsupported(value);
        }
    }

    abstract static class ToDouble extends ConvertTypeNode {

        static Object doPrimitive(@SuppressWarnings("unused") NFIType type, double value) {
            return value;
        }

        static Object doDouble(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop) throws UnsupportedMessageException {
            return interop.asDouble(value);
        }

        static Object doNumber(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop, Node node, InlinedBranchProfile exception) throws UnsupportedTypeException {
            try {
                // Like ToFloat: an integer that no double holds exactly, such as 2^53+1, is taken
                // as a long first and rounded once by the cast.
                return interop.fitsInDouble(value) ? interop.asDouble(value) : (double) truncate(value, interop);
            } catch (UnsupportedMessageException e) {
                exception.enter(node);
                throw unsupported(value);
            }
        }

        static Object doBoolean(@SuppressWarnings("unused") NFIType type, Object value, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                return interop.asBoolean(value) ? 1.0 : 0.0;
            } catch (UnsupportedMessageException e) {
                throw unsupported(value);
            }
        }

        static Object doFail(@SuppressWarnings("unused") NFIType type, Object value) throws UnsupportedTypeException {
            throw unsupported(value);
        }
    }

    abstract static class FromUInt8 extends ConvertTypeNode {

        static Object doPrimitive(@SuppressWarnings("unused") NFIType type, byte value) {
            // The mask undoes sign extension and the result widens to short: byte -1 gives 255,
            // and 0x7F stays 127.
            return (short) (value & 0xFF);
        }

        /**
         * A value that is not a Java byte comes back as it is.
         */
        static Object doOther(@SuppressWarnings("unused") NFIType type, Object value) {
            return value;
        }
    }

    abstract static class FromUInt16 extends ConvertTypeNode {

        static Object doPrimitive(@SuppressWarnings("unused") NFIType type, short value) {
            // The mask makes an int in 0 to 65535: short -1 gives 65535.
            return value & 0xFFFF;
        }

        static Object doOther(@SuppressWarnings("unused") NFIType type, Object value) {
            return value;
        }
    }

    abstract static class FromUInt32 extends ConvertTypeNode {

        static Object doPrimitive(@SuppressWarnings("unused") NFIType type, int value) {
            // The long mask matters: with an int mask the result would stay an int and -1 would
            // stay -1. Here -1 gives 4294967295.
            return value & 0xFFFF_FFFFL;
        }

        static Object doOther(@SuppressWarnings("unused") NFIType type, Object value) {
            return value;
        }
    }

    /** A number goes to native wrapped, to be written as an 80-bit long double. */
    abstract static class ToFP80 extends ConvertTypeNode {

        static Object doNumber(@SuppressWarnings("unused") NFIType type, Object value, @SuppressWarnings("unused") InteropLibrary interop) {
            // Any value that reaches this case is wrapped without inspection, and reading it as a
            // number is left to the wrapper.
            return new LongDoubleUtil.FP80Number(value);
        }

        static Object doSerializable(@SuppressWarnings("unused") NFIType type, Object value, @SuppressWarnings("unused") SerializableLibrary serialize) {
            // A value that serializes itself goes to native unchanged.
            return value;
        }

        static Object doFail(@SuppressWarnings("unused") NFIType type, Object value) throws UnsupportedTypeException {
            throw unsupported(value);
        }
    }

    /** The buffer of an 80-bit long double from native is read as a number. */
    abstract static class FromFP80 extends ConvertTypeNode {

        static Object doBuffer(@SuppressWarnings("unused") NFIType type, Object value, @SuppressWarnings("unused") InteropLibrary interop) {
            // The native value is wrapped so that it can be read as a number.
            return new LongDoubleUtil.FP80Buffer(value);
        }

        static Object doOther(@SuppressWarnings("unused") NFIType type, Object value) {
            return value;
        }
    }

    abstract static class ToFP128 extends ConvertTypeNode {

        static Object doNumber(@SuppressWarnings("unused") NFIType type, Object value, @SuppressWarnings("unused") InteropLibrary interop) {
            // Like ToFP80, but the value is wrapped for the 128-bit layout.
            return new LongDoubleUtil.FP128Number(value);
        }

        static Object doSerializable(@SuppressWarnings("unused") NFIType type, Object value, @SuppressWarnings("unused") SerializableLibrary serialize) {
            return value;
        }

        static Object doFail(@SuppressWarnings("unused") NFIType type, Object value) throws UnsupportedTypeException {
            throw unsupported(value);
        }
    }

    abstract static class FromFP128 extends ConvertTypeNode {

        static Object doBuffer(@SuppressWarnings("unused") NFIType type, Object value, @SuppressWarnings("unused") InteropLibrary interop) {
            // Like FromFP80, but the native value is wrapped for the 128-bit layout.
            return new LongDoubleUtil.FP128Buffer(value);
        }

        static Object doOther(@SuppressWarnings("unused") NFIType type, Object value) {
            return value;
        }
    }
}
