/*
 * Wraps a named SymbolLookup as an interop-style object whose members are its symbols. Checking
 * and reading a member both search the lookup by name on every call. A successful read yields a
 * PanamaSymbol that pairs the name with the symbol's address. Symbols cannot be listed, so the
 * member list is empty.
 */
package com.oracle.truffle.nfi.backend.panama;

import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.util.Optional;

/** A loaded native library: its symbols are its members. */
final class PanamaLibrary {

    /**
     * One shared empty array serves as the member list for every library.
     */
    private static final String[] NO_MEMBERS = new String[0];

    final String name;
    final SymbolLookup lookup;

    PanamaLibrary(String name, SymbolLookup lookup) {
        this.name = name;
        this.lookup = lookup;
    }

    boolean hasMembers() {
        return true;
    }

    /** A library cannot list its symbols; they can only be looked up by name. */
    Object getMembers(@SuppressWarnings("unused") boolean includeInternal) {
        return NO_MEMBERS;
    }

    boolean isMemberReadable(String member) {
        // This search is not cached, so a following readMember searches again.
        return lookup.find(member).isPresent();
    }

    Object readMember(String member, Node node, InlinedBranchProfile exception) throws UnknownIdentifierException {
        Optional<MemorySegment> address = lookup.find(member);
        // A missing symbol throws UnknownIdentifierException, and the profile marks that path as
        // rare.
        if (address.isEmpty()) {
            exception.enter(node);
            throw UnknownIdentifierException.create(member);
        }
        return new PanamaSymbol(member, address.get());
    }

    boolean hasLanguage() {
        return true;
    }

    Class<? extends TruffleLanguage<?>> getLanguage() {
        return PanamaNFILanguage.class;
    }

    Object toDisplayString(@SuppressWarnings("unused") boolean allowSideEffects) {
        return "PanamaLibrary(" + name + ")";
    }
}
