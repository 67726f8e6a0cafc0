/*
 * Defines the messages of a built signature: call a native function with arguments, and wrap a
 * managed executable as a closure. A receiver's class must export it, or the factory throws
 * IllegalArgumentException. The dispatch instance forwards each message to the receiver's uncached
 * library.
 */
package com.oracle.truffle.nfi.backend.spi;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryFactory;

/** The messages of a signature a backend built: call a native function, make a closure. */
public abstract class NFIBackendSignatureLibrary extends Library {

    private static final LibraryFactory<NFIBackendSignatureLibrary> FACTORY = new LibraryFactory<>(NFIBackendSignatureLibrary.class) {
        @Override
        protected NFIBackendSignatureLibrary createDispatchImpl(int limit) {
            return new Dispatch();
        }

        @Override
        protected NFIBackendSignatureLibrary createDefault(Object receiver) {
            throw new IllegalArgumentException(receiver.getClass().getName() + " exports no NFIBackendSignatureLibrary.");
        }
    };

    protected NFIBackendSignatureLibrary() {
    }

    /**
     * Errors come back as the declared checked exceptions: wrong arity, unsupported argument
     * types, or an unsupported message.
     */
    public abstract Object call(Object receiver, Object function, Object... args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException;

    public abstract Object createClosure(Object receiver, Object executable);

    /** Serves every receiver through the library of its class. */
    private static final class Dispatch extends NFIBackendSignatureLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        @Override
        public Object call(Object receiver, Object function, Object... args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            // The arguments are passed on as the same array, not spread out again, and the library
            // is resolved anew on each call.
            return FACTORY.getUncached(receiver).call(receiver, function, args);
        }

        @Override
        public Object createClosure(Object receiver, Object executable) {
            return FACTORY.getUncached(receiver).createClosure(receiver, executable);
        }
    }
}
