package com.oracle.truffle.nfi.impl;

/** An address in native memory, such as a function's. */
final class NativePointer {

    /**
     * Held as a long whatever the platform's pointer size is.
     */
    final long nativePointer;

    NativePointer(long nativePointer) {
        this.nativePointer = nativePointer;
    }
}
