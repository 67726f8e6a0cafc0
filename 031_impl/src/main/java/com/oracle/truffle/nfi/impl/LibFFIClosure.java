package com.oracle.truffle.nfi.impl;

import com.oracle.truffle.api.TruffleLanguage.ContextReference;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.Node;

/** A managed function that native code calls through a signature, by its handle. */
final class LibFFIClosure {

    final LibFFISignature signature;
    final Object executable;
    final long handle;

    /**
     * The handle is assigned last, because it comes from handing this object to the context.
     */
    private LibFFIClosure(LibFFISignature signature, Object executable, NFIContext context) {
        this.signature = signature;
        this.executable = executable;
        this.handle = context.registerClosure(this);
    }

    static LibFFIClosure create(LibFFISignature signature, Object executable, ContextReference<NFIContext> ctxRef) {
        return new LibFFIClosure(signature, executable, ctxRef.get());
    }

    /** Gives a string that a closure returns in the form native code takes: as a pointer. */
    abstract static class UnboxStringNode extends Node {

        protected abstract Object execute(Object value) throws UnsupportedTypeException;

        static Object nativeString(Object value, SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            // The buffer has room for one pointer and one object slot, which is all that putString
            // needs.
            NativeArgumentBuffer buffer = new NativeArgumentBuffer(LibFFIType.POINTER_SIZE, 1);
            serialize.putString(value, buffer, LibFFIType.POINTER_SIZE);
            // If putString stored no object, the value is returned unchanged; otherwise the stored
            // object is returned.
            return buffer.getObjectCount() == 0 ? value : buffer.getObject(0);
        }
    }
}
