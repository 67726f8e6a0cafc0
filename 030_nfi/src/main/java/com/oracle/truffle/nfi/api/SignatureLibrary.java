/*
 * The native-signature messages: call a function through the signature, bind a function to it, and
 * wrap a managed executable as a closure. No default implementation exists, so only receivers
 * whose class exports this library can be used. Dispatch accepts every receiver and forwards each
 * message to the uncached library of the receiver's class.
 */
package com.oracle.truffle.nfi.api;

import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryFactory;

/** The messages of a native signature: call a function through it, bind it, make a closure. */
public abstract class SignatureLibrary extends Library {

    private static final LibraryFactory<SignatureLibrary> FACTORY = new LibraryFactory<>(SignatureLibrary.class) {
        @Override
        protected SignatureLibrary createDispatchImpl(int limit) {
            return new Dispatch();
        }

        @Override
        protected SignatureLibrary createDefault(Object receiver) {
            // All three messages are abstract, so there is nothing to fall back to. An unexported
            // receiver fails here with its class name rather than with a missing-method error.
            throw new IllegalArgumentException(receiver.getClass().getName() + " exports no SignatureLibrary.");
        }
    };

    protected SignatureLibrary() {
    }

    /**
     * The function is called with args through the receiver signature, and any of the three
     * interop exceptions may come back.
     */
    public abstract Object call(Object receiver, Object function, Object... args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException;

    public abstract Object bind(Object receiver, Object function);

    public abstract Object createClosure(Object receiver, Object executable);

    /** Serves every receiver through the library of its class. */
    private static final class Dispatch extends SignatureLibrary {

        @Override
        public boolean accepts(Object receiver) {
            // Accepting everything moves the failure for an unexported receiver to the getUncached
            // lookup, which ends in createDefault's IllegalArgumentException.
            return true;
        }

        @Override
        public Object call(Object receiver, Object function, Object... args) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
            // Passing the Object[] to the varargs parameter hands on the same array, not a copy.
            return FACTORY.getUncached(receiver).call(receiver, function, args);
        }

        @Override
        public Object bind(Object receiver, Object function) {
            return FACTORY.getUncached(receiver).bind(receiver, function);
        }

        @Override
        public Object createClosure(Object receiver, Object executable) {
            return FACTORY.getUncached(receiver).createClosure(receiver, executable);
        }
    }
}
