/*
 * The backend on the Java foreign function API. It maps simple native types to PanamaType and
 * hands out a new signature builder on each request. Two root nodes load libraries: one wraps the
 * linker's default lookup, and the other loads a library by name or path. The by-name loader
 * allocates in the arena of the current PanamaNFILanguage context, so its libraries are tied to
 * that context.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.TruffleLanguage.ContextReference;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;
import com.oracle.truffle.nfi.backend.spi.NFIBackendLibrary;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;

/** The native backend on the Java foreign function API: it loads libraries and builds signatures. */
final class PanamaNFIBackend {

    /**
     * Gives the Arena of the current language context. A library loaded through
     * SymbolLookup.libraryLookup with that arena stays loaded until the arena is closed.
     */
    private static final ContextReference<Arena> CONTEXT = ContextReference.create(PanamaNFILanguage.class);

    PanamaNFIBackend() {
    }

    Object getSimpleType(NativeSimpleType type) {
        return PanamaType.create(type);
    }

    Object createSignatureBuilder() {
        return new PanamaSignature.PanamaSignatureBuilder();
    }

    /** Loads the symbols that the process has already, those of the C library. */
    abstract static class LoadDefaultNode extends RootNode {

        LoadDefaultNode(PanamaNFILanguage language) {
            super(language);
        }

        Object loadDefault(@SuppressWarnings("unused") VirtualFrame frame, @SuppressWarnings("unused") NFIBackendLibrary library, @SuppressWarnings("unused") InlinedBranchProfile error) {
            // The linker's default lookup needs no arena and no load, so this path has no error
            // handling, and the profile and frame go unused.
            return new PanamaLibrary("<default>", Linker.nativeLinker().defaultLookup());
        }
    }

    /** Loads the library of the given name or path. */
    abstract static class LoadLibraryNode extends RootNode {

        final String name;

        LoadLibraryNode(PanamaNFILanguage language, String name) {
            super(language);
            this.name = name;
        }

        Object loadLibrary(@SuppressWarnings("unused") VirtualFrame frame, @SuppressWarnings("unused") NFIBackendLibrary library, InlinedBranchProfile error) {
            try {
                // libraryLookup throws IllegalArgumentException when the library cannot be found
                // or loaded. The exception is rethrown with the name in front and the cause kept.
                return new PanamaLibrary(name, SymbolLookup.libraryLookup(name, CONTEXT.get(this)));
            } catch (IllegalArgumentException e) {
                error.enter(this);
                throw new IllegalArgumentException("Cannot load library " + name + ": " + e.getMessage(), e);
            }
        }
    }
}
