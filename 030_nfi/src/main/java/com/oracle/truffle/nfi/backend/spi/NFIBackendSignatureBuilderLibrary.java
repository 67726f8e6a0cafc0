/*
 * Defines the steps that build a backend signature: set the return type, add arguments, mark where
 * varargs begin, then build. Unlike the backend and pointer libraries, it has no fallback, so a
 * receiver whose class exports none of it is rejected with an IllegalArgumentException. The
 * dispatch instance forwards each message to the receiver's uncached library.
 */
package com.oracle.truffle.nfi.backend.spi;

import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryFactory;

/** Builds a signature of a backend: return type, arguments, varargs, then build. */
public abstract class NFIBackendSignatureBuilderLibrary extends Library {

    private static final LibraryFactory<NFIBackendSignatureBuilderLibrary> FACTORY = new LibraryFactory<>(NFIBackendSignatureBuilderLibrary.class) {
        @Override
        protected NFIBackendSignatureBuilderLibrary createDispatchImpl(int limit) {
            return new Dispatch();
        }

        @Override
        protected NFIBackendSignatureBuilderLibrary createDefault(Object receiver) {
            // All four messages are abstract, so there is no default behaviour to fall back on.
            throw new IllegalArgumentException(receiver.getClass().getName() + " exports no NFIBackendSignatureBuilderLibrary.");
        }
    };

    protected NFIBackendSignatureBuilderLibrary() {
    }

    public abstract void setReturnType(Object receiver, Object type);

    public abstract void addArgument(Object receiver, Object type);

    public abstract void makeVarargs(Object receiver);

    public abstract Object build(Object receiver);

    /** Serves every receiver through the library of its class. */
    private static final class Dispatch extends NFIBackendSignatureBuilderLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        @Override
        public void setReturnType(Object receiver, Object type) {
            // Resolves the receiver's library on every call, without a cache.
            FACTORY.getUncached(receiver).setReturnType(receiver, type);
        }

        @Override
        public void addArgument(Object receiver, Object type) {
            FACTORY.getUncached(receiver).addArgument(receiver, type);
        }

        @Override
        public void makeVarargs(Object receiver) {
            FACTORY.getUncached(receiver).makeVarargs(receiver);
        }

        @Override
        public Object build(Object receiver) {
            return FACTORY.getUncached(receiver).build(receiver);
        }
    }
}
