package com.oracle.truffle.nfi.backend.panama;

/** Gives tests of the front end this backend and the C library, whose classes are package-private. */
public final class PanamaBackendAccess {

    private PanamaBackendAccess() {
    }

    /**
     * Every call makes a new backend instance.
     */
    public static Object backend() {
        return new PanamaNFIBackend();
    }

    public static Object defaultLibrary() {
        // Loads the default library through the backend's LoadDefault node, under a new language
        // instance.
        return PanamaNFIBackendFactory.LoadDefaultNodeGen.create(new PanamaNFILanguage()).getCallTarget().call();
    }
}
