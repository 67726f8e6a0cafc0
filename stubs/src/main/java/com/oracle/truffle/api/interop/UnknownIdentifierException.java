// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.interop;

/** The receiver has no member of the given name. */
public final class UnknownIdentifierException extends InteropException {

    private static final long serialVersionUID = 1L;

    private UnknownIdentifierException(String unknownIdentifier) {
        // Unlike the framework, no getUnknownIdentifier.
        super("Unknown identifier: " + unknownIdentifier);
    }

    public static UnknownIdentifierException create(String unknownIdentifier) {
        return new UnknownIdentifierException(unknownIdentifier);
    }
}
