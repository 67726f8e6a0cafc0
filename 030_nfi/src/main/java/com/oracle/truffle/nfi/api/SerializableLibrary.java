/*
 * Serialization messages for values that can write themselves into a native buffer. For each
 * receiver class, the factory's default library reports the value as not serializable and rejects
 * serialize. Dispatch is the one entry that accepts any receiver and forwards each message to the
 * uncached library of that receiver's class.
 */
package com.oracle.truffle.nfi.api;

import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryFactory;

/**
 * Values that write themselves into a native buffer, such as long doubles that no Java type holds.
 */
public abstract class SerializableLibrary extends Library {

    /**
     * Dispatch also looks up through this factory, so both the dispatched path and the per-class
     * path resolve here; createDispatchImpl ignores the limit.
     */
    private static final LibraryFactory<SerializableLibrary> FACTORY = new LibraryFactory<>(SerializableLibrary.class) {
        @Override
        protected SerializableLibrary createDispatchImpl(int limit) {
            return new Dispatch();
        }

        @Override
        protected SerializableLibrary createDefault(Object receiver) {
            Class<?> receiverClass = receiver.getClass();
            return new SerializableLibrary() {
                @Override
                public boolean accepts(Object value) {
                    // Only the exact class that the default was made for matches, so a subclass
                    // receiver gets its own default; null never matches.
                    return value != null && value.getClass() == receiverClass;
                }
            };
        }
    };

    protected SerializableLibrary() {
    }

    public boolean isSerializable(Object receiver) {
        // Unless overridden, a value is not serializable, and serialize below throws
        // UnsupportedMessageException.
        return false;
    }

    public void serialize(Object receiver, Object buffer) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    /** Serves every receiver through the library of its class. */
    private static final class Dispatch extends SerializableLibrary {

        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        @Override
        public boolean isSerializable(Object receiver) {
            // Each message does a fresh uncached lookup for the receiver, and nothing is cached
            // between calls.
            return FACTORY.getUncached(receiver).isSerializable(receiver);
        }

        @Override
        public void serialize(Object receiver, Object buffer) throws UnsupportedMessageException {
            FACTORY.getUncached(receiver).serialize(receiver, buffer);
        }
    }
}
