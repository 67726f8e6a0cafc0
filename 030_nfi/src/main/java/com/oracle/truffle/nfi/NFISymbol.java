package com.oracle.truffle.nfi;

/** A native symbol bound to a signature; calls go to the backend's own symbol. */
final class NFISymbol {

    final Object nativeSymbol;
    final NFISignature signature;

    /**
     * Both values are stored as given, with no null check.
     */
    NFISymbol(Object nativeSymbol, NFISignature signature) {
        this.nativeSymbol = nativeSymbol;
        this.signature = signature;
    }
}
