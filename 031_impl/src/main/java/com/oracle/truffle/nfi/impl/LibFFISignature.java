package com.oracle.truffle.nfi.impl;

/** A signature of the libffi backend: the return type and the argument types. */
final class LibFFISignature {

    private final LibFFIType retType;
    private final LibFFIType[] argTypes;

    LibFFISignature(LibFFIType retType, LibFFIType[] argTypes) {
        this.retType = retType;
        this.argTypes = argTypes;
    }

    LibFFIType[] getArgTypes() {
        // This returns the field itself, not a copy.
        return argTypes;
    }

    /** A buffer that holds every argument of a call. */
    NativeArgumentBuffer createBuffer() {
        int size = 0;
        for (LibFFIType type : argTypes) {
            size += type.size;
        }
        // The buffer is at least the return size so the return value also fits. For example, two
        // 8-byte pointers give 16, and an 8-byte return keeps it at 16.
        return new NativeArgumentBuffer(Math.max(size, retType.size), argTypes.length);
    }
}
