package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.interop.InvalidArrayIndexException;

/** A library loaded by the libffi backend. */
final class LibFFILibrary {

    private LibFFILibrary() {
    }

    /** The member names of a library: symbols are looked up by name, not listed, so there are none. */
    static final class EmptyKeysArray {

        /**
         * The library reports an array of size 0, so every index is invalid and readArrayElement
         * always throws.
         */
        boolean hasArrayElements() {
            return true;
        }

        long getArraySize() {
            return 0;
        }

        boolean isArrayElementReadable(@SuppressWarnings("unused") long index) {
            return false;
        }

        Object readArrayElement(long index) throws InvalidArrayIndexException {
            throw InvalidArrayIndexException.create(index);
        }
    }
}
