// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.interop;

/** The receiver does not support the message. */
public final class UnsupportedMessageException extends InteropException {

    private static final long serialVersionUID = 1L;

    private UnsupportedMessageException() {
        super("Message not supported.");
    }

    public static UnsupportedMessageException create() {
        return new UnsupportedMessageException();
    }
}
