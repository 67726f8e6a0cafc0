package com.oracle.truffle.nfi.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The context of the libffi backend. Native calls through libffi need the backend's native glue
 * library, which is not part of this build: this context keeps the closures under the handles
 * that native code would call them by, and refuses native calls.
 */
final class NFIContext {

    /**
     * Handles start at 1, so 0 never names a closure.
     */
    private final AtomicLong nextHandle = new AtomicLong(1);
    /**
     * A concurrent map lets closures register from several threads.
     */
    private final Map<Long, LibFFIClosure> closures = new ConcurrentHashMap<>();

    /** Java objects, such as primitive arrays, go to native by reference, not through interop. */
    boolean isHostObject(Object value) {
        // null is never a host object. Any array counts, including Object[].
        return value != null && value.getClass().isArray();
    }

    Object asHostObject(Object value) {
        return value;
    }

    long registerClosure(LibFFIClosure closure) {
        long handle = nextHandle.getAndIncrement();
        closures.put(handle, closure);
        return handle;
    }

    LibFFIClosure getClosure(long handle) {
        // An unknown handle gives null.
        return closures.get(handle);
    }

    Object executeNative(NativePointer function, LibFFISignature signature, @SuppressWarnings("unused") NativeArgumentBuffer buffer) {
        // This always throws, whatever the function or the buffer.
        throw new UnsupportedOperationException("Calling the native function at 0x" + Long.toHexString(function.nativePointer) + " with " + signature.getArgTypes().length +
                        " arguments needs the libffi glue library of the native function interface.");
    }
}
