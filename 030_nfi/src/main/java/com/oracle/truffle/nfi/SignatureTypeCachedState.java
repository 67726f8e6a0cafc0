package com.oracle.truffle.nfi;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.nfi.NFIType.TypeCachedState;
import com.oracle.truffle.nfi.api.SignatureLibrary;

/**
 * The conversions of function pointer types, whose type holds the signature of the function: a
 * managed function goes to native as a closure, and a native function pointer comes back bound to
 * the signature.
 */
final class SignatureTypeCachedState {

    /**
     * One managed argument. Closures go to native, and bound functions come back.
     */
    static final TypeCachedState INSTANCE = new TypeCachedState(1, SignatureTypeCachedStateFactory.ClosureToNativeFactory.getInstance(),
                    SignatureTypeCachedStateFactory.FunctionPtrFromNativeFactory.getInstance());

    private SignatureTypeCachedState() {
    }

    abstract static class FunctionPtrFromNative extends ConvertTypeNode {

        /**
         * The doNull methods return null and bind nothing.
         */
        static Object doNull(@SuppressWarnings("unused") NFIType type, @SuppressWarnings("unused") long pointer) {
            return null;
        }

        static Object doNull(@SuppressWarnings("unused") NFIType type, @SuppressWarnings("unused") Object value) {
            return null;
        }

        static Object doNull(@SuppressWarnings("unused") NFIType type, @SuppressWarnings("unused") Object value, @SuppressWarnings("unused") InteropLibrary interop) {
            return null;
        }

        static Object doBind(NFIType type, long pointer, SignatureLibrary library) {
            // The signature kept in runtimeData is bound to the native address, which gives a
            // callable function.
            return library.bind(type.runtimeData, pointer);
        }

        static Object doBind(NFIType type, Object value, @SuppressWarnings("unused") InteropLibrary interop, SignatureLibrary library) {
            return library.bind(type.runtimeData, value);
        }
    }

    abstract static class ClosureToNative extends ConvertTypeNode {

        static Object convertToNative(NFIType type, Object value, @SuppressWarnings("unused") InteropLibrary interop, SignatureLibrary library) {
            // Makes a closure of the managed value with the signature in runtimeData, so native
            // code can call it through a pointer.
            return library.createClosure(type.runtimeData, value);
        }

        /** A value that is no function, such as a native pointer, goes to native as it is. */
        static Object convertToNative(@SuppressWarnings("unused") NFIType type, Object value) {
            return value;
        }
    }
}
