// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.interop;

/** An array index is out of the array's bounds. */
public final class InvalidArrayIndexException extends InteropException {

    private static final long serialVersionUID = 1L;

    private InvalidArrayIndexException(long invalidIndex) {
        // No getInvalidIndex, unlike the framework.
        super("Invalid array index " + invalidIndex + ".");
    }

    public static InvalidArrayIndexException create(long invalidIndex) {
        return new InvalidArrayIndexException(invalidIndex);
    }
}
