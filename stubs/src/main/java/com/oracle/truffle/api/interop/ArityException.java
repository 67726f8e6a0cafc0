// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.interop;

/** A call got a number of arguments that it does not take. */
public final class ArityException extends InteropException {

    private static final long serialVersionUID = 1L;

    private ArityException(int expectedMinArity, int expectedMaxArity, int actualArity) {
        super("Arity error - expected " + expectedMinArity + (expectedMaxArity == expectedMinArity ? "" : "-" + (expectedMaxArity < 0 ? "" : expectedMaxArity)) + " actual: " + actualArity);
    }

    public static ArityException create(int expectedMinArity, int expectedMaxArity, int actualArity) {
        return new ArityException(expectedMinArity, expectedMaxArity, actualArity);
    }
}
