/*
 * Lets the loader hand a proxy its resolved native function pointers.
 */
package com.oracle.svm.jnr.ffi;

import org.graalvm.word.PointerBase;

public interface NativeBindings {
    String SET_FUNCTION_POINTERS_METHOD = "setFunctionPointers";

    void setFunctionPointers(PointerBase[] functionPointers);
}
