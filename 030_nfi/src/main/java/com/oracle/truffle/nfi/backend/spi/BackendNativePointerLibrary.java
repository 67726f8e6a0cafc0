/*
 * Lets a backend mark values as native pointers. By default a receiver is not a pointer and
 * asPointer throws UnsupportedMessageException; classes that export this library override both.
 * The dispatch instance forwards each message to the uncached library of the receiver.
 */
package com.oracle.truffle.nfi.backend.spi;

import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryFactory;

/** Values a backend hands back that stand for a native pointer. */
public abstract class BackendNativePointerLibrary extends Library {

    private static final LibraryFactory<BackendNativePointerLibrary> FACTORY = new LibraryFactory<>(BackendNativePointerLibrary.class) {
        @Override
        protected BackendNativePointerLibrary createDispatchImpl(int limit) {
            return new Dispatch();
        }

        @Override
        protected BackendNativePointerLibrary createDefault(Object receiver) {
            // The class is read once, so the default accepts only receivers of exactly this class:
            // never subclasses, never null.
            Class<?> receiverClass = receiver.getClass();
            return new BackendNativePointerLibrary() {
                @Override
                public boolean accepts(Object value) {
                    return value != null && value.getClass() == receiverClass;
                }
            };
        }
    };

    protected BackendNativePointerLibrary() {
    }

    public boolean isPointer(Object receiver) {
        return false;
    }

    /**
     * Thrown for every receiver whose class does not override this message.
     */
    public long asPointer(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    /** Serves every receiver through the library of its class. */
    private static final class Dispatch extends BackendNativePointerLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        @Override
        public boolean isPointer(Object receiver) {
            // Looks up the receiver's library on every call, without caching.
            return FACTORY.getUncached(receiver).isPointer(receiver);
        }

        @Override
        public long asPointer(Object receiver) throws UnsupportedMessageException {
            return FACTORY.getUncached(receiver).asPointer(receiver);
        }
    }
}
