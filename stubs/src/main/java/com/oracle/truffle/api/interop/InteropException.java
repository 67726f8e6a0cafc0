// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.interop;

/** An interop message failed; carries no stack trace. */
public abstract class InteropException extends Exception {

    private static final long serialVersionUID = 1L;

    InteropException(String message) {
        super(message, null, false, false);
    }
}
