/*
 * Builds a library instance for an ffi interface by taking a preallocated proxy, resolving each
 * native function name to an address and passing the address array to the proxy.
 */
package com.oracle.svm.jnr.ffi;

import java.util.Collection;
import java.util.Map;

import jnr.ffi.LibraryLoader;
import jnr.ffi.LibraryOption;

import org.graalvm.word.PointerBase;

public class SubstrateLibraryLoader<T> extends LibraryLoader<T> {

    SubstrateLibraryLoader(Class<T> libraryClass) {
        super(libraryClass);
    }

    @Override
    protected T loadLibrary(final Class<T> interfaceClass, final Collection<String> libraryNames, final Collection<String> searchPaths,
                            @SuppressWarnings("unused") final Map<LibraryOption, Object> options) {
        T proxyInstance = FfiRegistry.getInstance().allocateProxy(interfaceClass);

        MethodNameIndex methodNameIndex = FfiRegistry.getInstance().getMetadata(interfaceClass);

        NativeLibraryResolver resolver = new NativeLibraryResolver(libraryNames, searchPaths);

        PointerBase[] functionPointers = new PointerBase[methodNameIndex.getMethodCount()];
        // Slot i holds the symbol for the i-th name in the index's sorted order; for example,
        // names close, open and read fill slots 0, 1 and 2. A missing symbol throws before the
        // proxy receives any pointers.
        for (int i = 0; i < methodNameIndex.getMethodCount(); i++) {
            String methodName = methodNameIndex.getMethodNames().get(i);
            functionPointers[i] = resolver.lookupSymbol(methodName);
        }

        NativeBindings nativeBinding = (NativeBindings) proxyInstance;
        nativeBinding.setFunctionPointers(functionPointers);

        return proxyInstance;
    }
}
