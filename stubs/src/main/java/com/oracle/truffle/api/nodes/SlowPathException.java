// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.nodes;

/** Thrown to leave a fast path; carries no stack trace. */
public class SlowPathException extends Exception {

    private static final long serialVersionUID = 1L;

    public SlowPathException() {
        super(null, null, false, false);
    }
}
