package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryFactory;

/** Writes an argument of a type into a native argument buffer, and reads a return value back. */
public abstract class NativeArgumentLibrary extends Library {

    private static final LibraryFactory<NativeArgumentLibrary> FACTORY = new LibraryFactory<>(NativeArgumentLibrary.class) {
        @Override
        protected NativeArgumentLibrary createDispatchImpl(int limit) {
            // Every limit yields the same Dispatch. It looks up the receiver's library on each
            // call and caches nothing.
            return new Dispatch();
        }

        @Override
        protected NativeArgumentLibrary createDefault(Object receiver) {
            // A receiver whose class exports no NativeArgumentLibrary has no fallback and fails
            // here.
            throw new IllegalArgumentException(receiver.getClass().getName() + " exports no NativeArgumentLibrary.");
        }
    };

    protected NativeArgumentLibrary() {
    }

    /**
     * Writes one argument of the receiver's type into the buffer, advancing it past the slot.
     */
    public abstract void serialize(LibFFIType receiver, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException;

    /** A type that no function returns, such as an array, reads no return value. */
    public Object deserialize(LibFFIType receiver, NativeArgumentBuffer buffer) {
        throw new UnsupportedOperationException(receiver.getClass().getSimpleName() + " is no return type.");
    }

    /** Serves every type through the library of its class. */
    private static final class Dispatch extends NativeArgumentLibrary {

        @Override
        public boolean accepts(Object receiver) {
            // Accepts any receiver, since each call goes to the library of the receiver's own
            // class.
            return true;
        }

        @Override
        public void serialize(LibFFIType receiver, NativeArgumentBuffer buffer, Object value) throws UnsupportedTypeException {
            // The receiver's library is looked up anew on every call.
            FACTORY.getUncached(receiver).serialize(receiver, buffer, value);
        }

        @Override
        public Object deserialize(LibFFIType receiver, NativeArgumentBuffer buffer) {
            return FACTORY.getUncached(receiver).deserialize(receiver, buffer);
        }
    }
}
