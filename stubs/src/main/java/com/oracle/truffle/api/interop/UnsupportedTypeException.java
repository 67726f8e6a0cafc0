// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.interop;

/** A value has a type that the message does not accept. */
public final class UnsupportedTypeException extends InteropException {

    private static final long serialVersionUID = 1L;

    /**
     * Drops suppliedValues, unlike the framework.
     */
    private UnsupportedTypeException(Object[] suppliedValues, String hint) {
        super(hint);
    }

    public static UnsupportedTypeException create(Object[] suppliedValues) {
        return new UnsupportedTypeException(suppliedValues, null);
    }

    public static UnsupportedTypeException create(Object[] suppliedValues, String hint) {
        return new UnsupportedTypeException(suppliedValues, hint);
    }
}
