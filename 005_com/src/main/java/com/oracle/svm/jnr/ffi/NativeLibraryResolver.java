/*
 * Opens a fixed list of native libraries with dlopen and looks up symbols in them by name. The
 * libraries are opened on the first lookup, not in the constructor, and the handles are kept for
 * later lookups. A symbol is taken from the first library that defines it, in the order the names
 * were given.
 */
package com.oracle.svm.jnr.ffi;

import com.oracle.svm.core.c.BoxedPointer;
import com.oracle.svm.core.posix.PosixUtils;
import com.oracle.svm.core.posix.headers.Dlfcn;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jnr.ffi.Platform;
import jnr.ffi.provider.jffi.SymbolNotFoundError;

import org.graalvm.word.PointerBase;
import org.graalvm.word.WordFactory;

public class NativeLibraryResolver {
    private final List<String> libraryNames;
    private final List<String> searchPaths;
    private List<BoxedPointer> handles;

    NativeLibraryResolver(Collection<String> libraryNames, Collection<String> searchPaths) {
        this.libraryNames = Collections.unmodifiableList(new ArrayList<>(libraryNames));
        this.searchPaths = Collections.unmodifiableList(new ArrayList<>(searchPaths));
        this.handles = new ArrayList<>();
    }

    private String resolveLibraryPath(String libName) {
        if (new File(libName).isAbsolute()) {
            return libName;
        }
        return Platform.getNativePlatform().locateLibrary(libName, searchPaths);
    }

    PointerBase findSymbol(String name) {
        for (BoxedPointer libHandle : getHandles()) {
            PointerBase address = PosixUtils.dlsym(libHandle.getPointer(), name);
            if (address.isNonNull()) {
                return address;
            }
        }
        return WordFactory.nullPointer();
    }

    PointerBase lookupSymbol(String symbolName) {
        PointerBase symbol = findSymbol(symbolName);
        if (symbol.isNull()) {
            throw new SymbolNotFoundError(PosixUtils.dlerror());
        }
        return symbol;
    }

    private List<BoxedPointer> getHandles() {
        // An empty list counts as not yet opened, so with no library names the open step runs
        // again on every lookup.
        if (!handles.isEmpty()) {
            return handles;
        }
        handles = openLibraries();
        return handles;
    }

    private List<BoxedPointer> openLibraries() {
        List<BoxedPointer> handles = new ArrayList<>();
        for (String libName : libraryNames) {
            // The bare name goes to the dynamic loader's own search first. Only if that fails is
            // the name resolved against searchPaths, and a library found by neither way raises
            // UnsatisfiedLinkError with the dlerror text.
            PointerBase handle = PosixUtils.dlopen(libName, Dlfcn.RTLD_LAZY() | Dlfcn.RTLD_GLOBAL());
            if (handle.isNull()) {
                String rslvPath = resolveLibraryPath(libName);
                if (rslvPath != null) {
                    handle = PosixUtils.dlopen(rslvPath, Dlfcn.RTLD_LAZY() | Dlfcn.RTLD_GLOBAL());
                }
            }
            if (handle.isNonNull()) {
                handles.add(new BoxedPointer(handle));
            } else {
                throw new UnsatisfiedLinkError(PosixUtils.dlerror());
            }
        }
        return Collections.unmodifiableList(handles);
    }
}
