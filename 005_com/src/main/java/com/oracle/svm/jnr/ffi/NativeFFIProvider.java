/*
 * A jnr-ffi provider that hands out SubstrateLibraryLoader instances and the shared
 * SubstrateRuntime. The provider itself is created on the first getInstance call and reused
 * afterward.
 */
package com.oracle.svm.jnr.ffi;

import jnr.ffi.LibraryLoader;
import jnr.ffi.provider.FFIProvider;

public final class NativeFFIProvider extends FFIProvider {
    private static NativeFFIProvider instance;

    public static NativeFFIProvider getInstance() {
        if (instance == null) {
            instance = new NativeFFIProvider();
        }
        return instance;
    }

    private final SubstrateRuntime runtime = SubstrateRuntime.getInstance();

    @Override
    public <T> LibraryLoader<T> createLibraryLoader(Class<T> interfaceClass) {
        return new SubstrateLibraryLoader<>(interfaceClass);
    }

    @Override
    public jnr.ffi.Runtime getRuntime() {
        return runtime;
    }
}
