/*
 * Declares what a native backend offers: simple, array and environment types, and signature
 * builders. Each message throws UnsupportedMessageException unless the receiver's class exports
 * it, so a backend answers only the messages it implements. The factory's default keeps these
 * throwing messages and accepts only receivers of the exact class it was made for. Its dispatch
 * instance forwards every message to the uncached library of the receiver.
 */
package com.oracle.truffle.nfi.backend.spi;

import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

/** The messages of a native backend: the types it knows and its signature builders. */
public abstract class NFIBackendLibrary extends Library {

    private static final LibraryFactory<NFIBackendLibrary> FACTORY = new LibraryFactory<>(NFIBackendLibrary.class) {
        @Override
        protected NFIBackendLibrary createDispatchImpl(int limit) {
            return new Dispatch();
        }

        @Override
        protected NFIBackendLibrary createDefault(Object receiver) {
            // The class is read once, so the default accepts exactly this class: never a subclass,
            // never null.
            Class<?> receiverClass = receiver.getClass();
            return new NFIBackendLibrary() {
                @Override
                public boolean accepts(Object value) {
                    return value != null && value.getClass() == receiverClass;
                }
            };
        }
    };

    protected NFIBackendLibrary() {
    }

    public Object getSimpleType(Object receiver, NativeSimpleType type) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public Object getArrayType(Object receiver, NativeSimpleType type) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public Object getEnvType(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    public Object createSignatureBuilder(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    /** Serves every receiver through the library of its class. */
    private static final class Dispatch extends NFIBackendLibrary {

        @Override
        public boolean accepts(Object receiver) {
            // Accepts any receiver, because the library looked up on each call does the real
            // check.
            return true;
        }

        @Override
        public Object getSimpleType(Object receiver, NativeSimpleType type) throws UnsupportedMessageException {
            // Every forwarded call resolves the receiver's library anew, so this path keeps no
            // cache.
            return FACTORY.getUncached(receiver).getSimpleType(receiver, type);
        }

        @Override
        public Object getArrayType(Object receiver, NativeSimpleType type) throws UnsupportedMessageException {
            return FACTORY.getUncached(receiver).getArrayType(receiver, type);
        }

        @Override
        public Object getEnvType(Object receiver) throws UnsupportedMessageException {
            return FACTORY.getUncached(receiver).getEnvType(receiver);
        }

        @Override
        public Object createSignatureBuilder(Object receiver) throws UnsupportedMessageException {
            return FACTORY.getUncached(receiver).createSignatureBuilder(receiver);
        }
    }
}
