package com.oracle.truffle.nfi.backend.panama;

import java.lang.foreign.MemorySegment;

/** A symbol of a loaded library: its name and address. */
final class PanamaSymbol {

    final String name;
    /**
     * The function address that calls to this symbol hand to the downcall handle.
     */
    final MemorySegment address;

    PanamaSymbol(String name, MemorySegment address) {
        this.name = name;
        this.address = address;
    }
}
