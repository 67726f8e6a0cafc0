// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.interop;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Predicate;

/**
 * The messages that values of different languages exchange. The bodies here answer for values
 * that no class exports the library for: Java's boxed primitives, strings, and byte buffers (as
 * buffers); every other value supports no message. Exports override the messages they support.
 */
public abstract class InteropLibrary extends Library {

    private static final LibraryFactory<InteropLibrary> FACTORY = new LibraryFactory<>(InteropLibrary.class) {
        @Override
        protected InteropLibrary createDispatchImpl(int limit) {
            // The limit argument is ignored here: each message of this dispatched library looks up
            // the receiver's library uncached on every call, whereas the framework's dispatched
            // library caches specialized libraries for up to limit receiver types before it falls
            // back to uncached lookup.
            return new Dispatch();
        }

        @Override
        protected InteropLibrary createDefault(Object receiver) {
            return new Default(receiver.getClass());
        }

        @Override
        protected InteropLibrary createDelegate(InteropLibrary delegateExport, Predicate<String> exported) {
            return new Delegate(delegateExport, exported);
        }
    };

    protected InteropLibrary() {
    }



    public boolean isNull(Object receiver) {
        return false;
    }

    public boolean isBoolean(Object receiver) {
        return receiver instanceof Boolean;
    }

    public boolean asBoolean(Object receiver) throws UnsupportedMessageException {
        if (receiver instanceof Boolean b) {
            return b;
        }
        throw UnsupportedMessageException.create();
    }

    public String asString(Object receiver) throws UnsupportedMessageException {
        if (receiver instanceof String || receiver instanceof Character) {
            return receiver.toString();
        }
        throw UnsupportedMessageException.create();
    }

    public boolean isNumber(Object receiver) {
        return isPrimitiveNumber(receiver);
    }

    public boolean fitsInByte(Object receiver) {
        return isPrimitiveNumber(receiver) && fitsInLongNumber(receiver) && ((Number) receiver).longValue() == ((Number) receiver).byteValue();
    }

    public boolean fitsInShort(Object receiver) {
        return isPrimitiveNumber(receiver) && fitsInLongNumber(receiver) && ((Number) receiver).longValue() == ((Number) receiver).shortValue();
    }

    public boolean fitsInInt(Object receiver) {
        return isPrimitiveNumber(receiver) && fitsInLongNumber(receiver) && ((Number) receiver).longValue() == ((Number) receiver).intValue();
    }

    public boolean fitsInLong(Object receiver) {
        return isPrimitiveNumber(receiver) && fitsInLongNumber(receiver);
    }

    /**
     * Like the other fitsIn checks, this stub requires a float or double to lie in the long range,
     * so an integral double such as 1e20 gives false here and asBigInteger throws for it. The
     * framework's own exports for floating-point values accept any finite integral value as
     * fitting in a BigInteger.
     */
    public boolean fitsInBigInteger(Object receiver) {
        return isPrimitiveNumber(receiver) && fitsInLongNumber(receiver);
    }

    public boolean fitsInFloat(Object receiver) {
        if (!isPrimitiveNumber(receiver)) {
            return false;
        }
        if (receiver instanceof Double || receiver instanceof Float) {
            double d = ((Number) receiver).doubleValue();
            return Double.isNaN(d) || (float) d == d;
        }
        long l = ((Number) receiver).longValue();
        return (long) (float) l == l && l != Long.MAX_VALUE;
    }

    public boolean fitsInDouble(Object receiver) {
        if (!isPrimitiveNumber(receiver)) {
            return false;
        }
        if (receiver instanceof Double || receiver instanceof Float) {
            return true;
        }
        long l = ((Number) receiver).longValue();
        return (long) (double) l == l && l != Long.MAX_VALUE;
    }

    public byte asByte(Object receiver) throws UnsupportedMessageException {
        if (fitsInByte(receiver)) {
            return ((Number) receiver).byteValue();
        }
        throw UnsupportedMessageException.create();
    }

    public short asShort(Object receiver) throws UnsupportedMessageException {
        if (fitsInShort(receiver)) {
            return ((Number) receiver).shortValue();
        }
        throw UnsupportedMessageException.create();
    }

    public int asInt(Object receiver) throws UnsupportedMessageException {
        if (fitsInInt(receiver)) {
            return ((Number) receiver).intValue();
        }
        throw UnsupportedMessageException.create();
    }

    public long asLong(Object receiver) throws UnsupportedMessageException {
        if (fitsInLong(receiver)) {
            return ((Number) receiver).longValue();
        }
        throw UnsupportedMessageException.create();
    }

    public BigInteger asBigInteger(Object receiver) throws UnsupportedMessageException {
        if (fitsInBigInteger(receiver)) {
            return BigInteger.valueOf(((Number) receiver).longValue());
        }
        throw UnsupportedMessageException.create();
    }

    public float asFloat(Object receiver) throws UnsupportedMessageException {
        if (fitsInFloat(receiver)) {
            return ((Number) receiver).floatValue();
        }
        throw UnsupportedMessageException.create();
    }

    public double asDouble(Object receiver) throws UnsupportedMessageException {
        if (fitsInDouble(receiver)) {
            return ((Number) receiver).doubleValue();
        }
        throw UnsupportedMessageException.create();
    }

    public boolean isPointer(Object receiver) {
        return false;
    }

    public long asPointer(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public void toNative(Object receiver) {
    }

    public boolean isExecutable(Object receiver) {
        return false;
    }

    public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasMembers(Object receiver) {
        return false;
    }

    public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isMemberReadable(Object receiver, String member) {
        return false;
    }

    public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasArrayElements(Object receiver) {
        return false;
    }

    public long getArraySize(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public boolean isArrayElementReadable(Object receiver, long index) {
        return false;
    }

    public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
        throw UnsupportedMessageException.create();
    }

    public boolean hasBufferElements(Object receiver) {
        return receiver instanceof ByteBuffer;
    }

    public short readBufferShort(Object receiver, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
        return buffer(receiver).order(order).getShort(offset(receiver, byteOffset, Short.BYTES));
    }

    public long readBufferLong(Object receiver, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
        return buffer(receiver).order(order).getLong(offset(receiver, byteOffset, Long.BYTES));
    }

    public void writeBufferShort(Object receiver, ByteOrder order, long byteOffset, short value) throws UnsupportedMessageException, InvalidBufferOffsetException {
        buffer(receiver).order(order).putShort(offset(receiver, byteOffset, Short.BYTES), value);
    }

    public void writeBufferLong(Object receiver, ByteOrder order, long byteOffset, long value) throws UnsupportedMessageException, InvalidBufferOffsetException {
        buffer(receiver).order(order).putLong(offset(receiver, byteOffset, Long.BYTES), value);
    }

    public boolean hasLanguage(Object receiver) {
        return false;
    }

    public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public Object toDisplayString(Object receiver, boolean allowSideEffects) {
        return String.valueOf(receiver);
    }

    private static boolean isPrimitiveNumber(Object receiver) {
        return receiver instanceof Byte || receiver instanceof Short || receiver instanceof Integer || receiver instanceof Long || receiver instanceof Float || receiver instanceof Double;
    }

    private static boolean fitsInLongNumber(Object receiver) {
        if (receiver instanceof Double || receiver instanceof Float) {
            double d = ((Number) receiver).doubleValue();
            return d >= -0x1p63 && d < 0x1p63 && (long) d == d && !(d == 0 && 1 / d < 0);
        }
        return true;
    }

    private static ByteBuffer buffer(Object receiver) throws UnsupportedMessageException {
        if (receiver instanceof ByteBuffer b) {
            return b.duplicate();
        }
        throw UnsupportedMessageException.create();
    }

    private static int offset(Object receiver, long byteOffset, int length) throws InvalidBufferOffsetException {
        if (byteOffset < 0 || byteOffset + length > ((ByteBuffer) receiver).capacity()) {
            throw InvalidBufferOffsetException.create(byteOffset, length);
        }
        return (int) byteOffset;
    }

    /** The library for values of a class that no export serves. */
    private static final class Default extends InteropLibrary {

        private final Class<?> receiverClass;

        Default(Class<?> receiverClass) {
            this.receiverClass = receiverClass;
        }

        @Override
        public boolean accepts(Object receiver) {
            return receiver != null && receiver.getClass() == receiverClass;
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }
    }

    /** Serves every receiver through the library of its class. */
    private static final class Dispatch extends InteropLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        private static InteropLibrary lib(Object receiver) {
            return FACTORY.getUncached(receiver);
        }

        @Override
        public boolean isNull(Object receiver) {
            return lib(receiver).isNull(receiver);
        }

        @Override
        public boolean isBoolean(Object receiver) {
            return lib(receiver).isBoolean(receiver);
        }

        @Override
        public boolean asBoolean(Object receiver) throws UnsupportedMessageException {
            return lib(receiver).asBoolean(receiver);
        }

        @Override
        public String asString(Object receiver) throws UnsupportedMessageException {
            return lib(receiver).asString(receiver);
        }

        @Override
        public boolean isNumber(Object receiver) {
            return lib(receiver).isNumber(receiver);
        }

        @Override
        public boolean fitsInByte(Object receiver) {
            return lib(receiver).fitsInByte(receiver);
        }

        @Override
        public boolean fitsInShort(Object receiver) {
            return lib(receiver).fitsInShort(receiver);
        }

        @Override
        public boolean fitsInInt(Object receiver) {
            return lib(receiver).fitsInInt(receiver);
        }

        @Override
        public boolean fitsInLong(Object receiver) {
            return lib(receiver).fitsInLong(receiver);
        }

        @Override
        public boolean fitsInBigInteger(Object receiver) {
            return lib(receiver).fitsInBigInteger(receiver);
        }

        @Override
        public boolean fitsInFloat(Object receiver) {
            return lib(receiver).fitsInFloat(receiver);
        }

        @Override
        public boolean fitsInDouble(Object receiver) {
            return lib(receiver).fitsInDouble(receiver);
        }

        @Override
        public byte asByte(Object receiver) throws UnsupportedMessageException {
            return lib(receiver).asByte(receiver);
        }

        @Override
        public short asShort(Object receiver) throws UnsupportedMessageException {
            return lib(receiver).asShort(receiver);
        }

        @Override
        public int asInt(Object receiver) throws UnsupportedMessageException {
            return lib(receiver).asInt(receiver);
        }

        @Override
        public long asLong(Object receiver) throws UnsupportedMessageException {
            return lib(receiver).asLong(receiver);
        }

        @Override
        public BigInteger asBigInteger(Object receiver) throws UnsupportedMessageException {
            return lib(receiver).asBigInteger(receiver);
        }

        @Override
        public float asFloat(Object receiver) throws UnsupportedMessageException {
            return lib(receiver).asFloat(receiver);
        }

        @Override
        public double asDouble(Object receiver) throws UnsupportedMessageException {
            return lib(receiver).asDouble(receiver);
        }

        @Override
        public boolean isPointer(Object receiver) {
            return lib(receiver).isPointer(receiver);
        }

        @Override
        public long asPointer(Object receiver) throws UnsupportedMessageException {
            return lib(receiver).asPointer(receiver);
        }

        @Override
        public void toNative(Object receiver) {
            lib(receiver).toNative(receiver);
        }

        @Override
        public boolean isExecutable(Object receiver) {
            return lib(receiver).isExecutable(receiver);
        }

        @Override
        public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
            return lib(receiver).execute(receiver, arguments);
        }

        @Override
        public boolean hasMembers(Object receiver) {
            return lib(receiver).hasMembers(receiver);
        }

        @Override
        public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
            return lib(receiver).getMembers(receiver, includeInternal);
        }

        @Override
        public boolean isMemberReadable(Object receiver, String member) {
            return lib(receiver).isMemberReadable(receiver, member);
        }

        @Override
        public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
            return lib(receiver).readMember(receiver, member);
        }

        @Override
        public boolean hasArrayElements(Object receiver) {
            return lib(receiver).hasArrayElements(receiver);
        }

        @Override
        public long getArraySize(Object receiver) throws UnsupportedMessageException {
            return lib(receiver).getArraySize(receiver);
        }

        @Override
        public boolean isArrayElementReadable(Object receiver, long index) {
            return lib(receiver).isArrayElementReadable(receiver, index);
        }

        @Override
        public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
            return lib(receiver).readArrayElement(receiver, index);
        }

        @Override
        public boolean hasBufferElements(Object receiver) {
            return lib(receiver).hasBufferElements(receiver);
        }

        @Override
        public short readBufferShort(Object receiver, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
            return lib(receiver).readBufferShort(receiver, order, byteOffset);
        }

        @Override
        public long readBufferLong(Object receiver, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
            return lib(receiver).readBufferLong(receiver, order, byteOffset);
        }

        @Override
        public void writeBufferShort(Object receiver, ByteOrder order, long byteOffset, short value) throws UnsupportedMessageException, InvalidBufferOffsetException {
            lib(receiver).writeBufferShort(receiver, order, byteOffset, value);
        }

        @Override
        public void writeBufferLong(Object receiver, ByteOrder order, long byteOffset, long value) throws UnsupportedMessageException, InvalidBufferOffsetException {
            lib(receiver).writeBufferLong(receiver, order, byteOffset, value);
        }

        @Override
        public boolean hasLanguage(Object receiver) {
            return lib(receiver).hasLanguage(receiver);
        }

        @Override
        public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
            return lib(receiver).getLanguage(receiver);
        }

        @Override
        public Object toDisplayString(Object receiver, boolean allowSideEffects) {
            return lib(receiver).toDisplayString(receiver, allowSideEffects);
        }

    }


    /**
     * Wraps an export that answers only the messages it names, and forwards the others to the
     * library of the value it delegates to.
     */
    private static final class Delegate extends InteropLibrary {

        private final InteropLibrary export;
        private final LibraryExport.DelegateExport delegate;
        private final Predicate<String> exported;

        Delegate(InteropLibrary export, Predicate<String> exported) {
            this.export = insert(export);
            this.delegate = (LibraryExport.DelegateExport) export;
            this.exported = exported;
        }

        @Override
        public boolean accepts(Object receiver) {
            return export.accepts(receiver);
        }

        @Override
        public boolean isAdoptable() {
            return export.isAdoptable();
        }


        private InteropLibrary forward(Object delegateValue) {
            return (InteropLibrary) delegate.getDelegateExportLibrary(delegateValue);
        }

        @Override
        public boolean isNull(Object receiver) {
            if (exported.test("isNull")) {
                return export.isNull(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).isNull(d);
        }

        @Override
        public boolean isBoolean(Object receiver) {
            if (exported.test("isBoolean")) {
                return export.isBoolean(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).isBoolean(d);
        }

        @Override
        public boolean asBoolean(Object receiver) throws UnsupportedMessageException {
            if (exported.test("asBoolean")) {
                return export.asBoolean(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).asBoolean(d);
        }

        @Override
        public String asString(Object receiver) throws UnsupportedMessageException {
            if (exported.test("asString")) {
                return export.asString(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).asString(d);
        }

        @Override
        public boolean isNumber(Object receiver) {
            if (exported.test("isNumber")) {
                return export.isNumber(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).isNumber(d);
        }

        @Override
        public boolean fitsInByte(Object receiver) {
            if (exported.test("fitsInByte")) {
                return export.fitsInByte(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).fitsInByte(d);
        }

        @Override
        public boolean fitsInShort(Object receiver) {
            if (exported.test("fitsInShort")) {
                return export.fitsInShort(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).fitsInShort(d);
        }

        @Override
        public boolean fitsInInt(Object receiver) {
            if (exported.test("fitsInInt")) {
                return export.fitsInInt(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).fitsInInt(d);
        }

        @Override
        public boolean fitsInLong(Object receiver) {
            if (exported.test("fitsInLong")) {
                return export.fitsInLong(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).fitsInLong(d);
        }

        @Override
        public boolean fitsInBigInteger(Object receiver) {
            if (exported.test("fitsInBigInteger")) {
                return export.fitsInBigInteger(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).fitsInBigInteger(d);
        }

        @Override
        public boolean fitsInFloat(Object receiver) {
            if (exported.test("fitsInFloat")) {
                return export.fitsInFloat(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).fitsInFloat(d);
        }

        @Override
        public boolean fitsInDouble(Object receiver) {
            if (exported.test("fitsInDouble")) {
                return export.fitsInDouble(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).fitsInDouble(d);
        }

        @Override
        public byte asByte(Object receiver) throws UnsupportedMessageException {
            if (exported.test("asByte")) {
                return export.asByte(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).asByte(d);
        }

        @Override
        public short asShort(Object receiver) throws UnsupportedMessageException {
            if (exported.test("asShort")) {
                return export.asShort(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).asShort(d);
        }

        @Override
        public int asInt(Object receiver) throws UnsupportedMessageException {
            if (exported.test("asInt")) {
                return export.asInt(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).asInt(d);
        }

        @Override
        public long asLong(Object receiver) throws UnsupportedMessageException {
            if (exported.test("asLong")) {
                return export.asLong(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).asLong(d);
        }

        @Override
        public BigInteger asBigInteger(Object receiver) throws UnsupportedMessageException {
            if (exported.test("asBigInteger")) {
                return export.asBigInteger(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).asBigInteger(d);
        }

        @Override
        public float asFloat(Object receiver) throws UnsupportedMessageException {
            if (exported.test("asFloat")) {
                return export.asFloat(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).asFloat(d);
        }

        @Override
        public double asDouble(Object receiver) throws UnsupportedMessageException {
            if (exported.test("asDouble")) {
                return export.asDouble(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).asDouble(d);
        }

        @Override
        public boolean isPointer(Object receiver) {
            if (exported.test("isPointer")) {
                return export.isPointer(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).isPointer(d);
        }

        @Override
        public long asPointer(Object receiver) throws UnsupportedMessageException {
            if (exported.test("asPointer")) {
                return export.asPointer(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).asPointer(d);
        }

        @Override
        public void toNative(Object receiver) {
            if (exported.test("toNative")) {
                export.toNative(receiver);
            } else {
                Object d = delegate.readDelegateExport(receiver);
                forward(d).toNative(d);
            }
        }

        @Override
        public boolean isExecutable(Object receiver) {
            if (exported.test("isExecutable")) {
                return export.isExecutable(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).isExecutable(d);
        }

        @Override
        public Object execute(Object receiver, Object... arguments) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
            if (exported.test("execute")) {
                return export.execute(receiver, arguments);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).execute(d, arguments);
        }

        @Override
        public boolean hasMembers(Object receiver) {
            if (exported.test("hasMembers")) {
                return export.hasMembers(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).hasMembers(d);
        }

        @Override
        public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
            if (exported.test("getMembers")) {
                return export.getMembers(receiver, includeInternal);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).getMembers(d, includeInternal);
        }

        @Override
        public boolean isMemberReadable(Object receiver, String member) {
            if (exported.test("isMemberReadable")) {
                return export.isMemberReadable(receiver, member);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).isMemberReadable(d, member);
        }

        @Override
        public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
            if (exported.test("readMember")) {
                return export.readMember(receiver, member);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).readMember(d, member);
        }

        @Override
        public boolean hasArrayElements(Object receiver) {
            if (exported.test("hasArrayElements")) {
                return export.hasArrayElements(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).hasArrayElements(d);
        }

        @Override
        public long getArraySize(Object receiver) throws UnsupportedMessageException {
            if (exported.test("getArraySize")) {
                return export.getArraySize(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).getArraySize(d);
        }

        @Override
        public boolean isArrayElementReadable(Object receiver, long index) {
            if (exported.test("isArrayElementReadable")) {
                return export.isArrayElementReadable(receiver, index);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).isArrayElementReadable(d, index);
        }

        @Override
        public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
            if (exported.test("readArrayElement")) {
                return export.readArrayElement(receiver, index);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).readArrayElement(d, index);
        }

        @Override
        public boolean hasBufferElements(Object receiver) {
            if (exported.test("hasBufferElements")) {
                return export.hasBufferElements(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).hasBufferElements(d);
        }

        @Override
        public short readBufferShort(Object receiver, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
            if (exported.test("readBufferShort")) {
                return export.readBufferShort(receiver, order, byteOffset);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).readBufferShort(d, order, byteOffset);
        }

        @Override
        public long readBufferLong(Object receiver, ByteOrder order, long byteOffset) throws UnsupportedMessageException, InvalidBufferOffsetException {
            if (exported.test("readBufferLong")) {
                return export.readBufferLong(receiver, order, byteOffset);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).readBufferLong(d, order, byteOffset);
        }

        @Override
        public void writeBufferShort(Object receiver, ByteOrder order, long byteOffset, short value) throws UnsupportedMessageException, InvalidBufferOffsetException {
            if (exported.test("writeBufferShort")) {
                export.writeBufferShort(receiver, order, byteOffset, value);
            } else {
                Object d = delegate.readDelegateExport(receiver);
                forward(d).writeBufferShort(d, order, byteOffset, value);
            }
        }

        @Override
        public void writeBufferLong(Object receiver, ByteOrder order, long byteOffset, long value) throws UnsupportedMessageException, InvalidBufferOffsetException {
            if (exported.test("writeBufferLong")) {
                export.writeBufferLong(receiver, order, byteOffset, value);
            } else {
                Object d = delegate.readDelegateExport(receiver);
                forward(d).writeBufferLong(d, order, byteOffset, value);
            }
        }

        @Override
        public boolean hasLanguage(Object receiver) {
            if (exported.test("hasLanguage")) {
                return export.hasLanguage(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).hasLanguage(d);
        }

        @Override
        public Class<? extends TruffleLanguage<?>> getLanguage(Object receiver) throws UnsupportedMessageException {
            if (exported.test("getLanguage")) {
                return export.getLanguage(receiver);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).getLanguage(d);
        }

        @Override
        public Object toDisplayString(Object receiver, boolean allowSideEffects) {
            if (exported.test("toDisplayString")) {
                return export.toDisplayString(receiver, allowSideEffects);
            }
            Object d = delegate.readDelegateExport(receiver);
            return forward(d).toDisplayString(d, allowSideEffects);
        }

    }
}
