// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api;

/** A condition that holds until it is invalidated. */
public interface Assumption {

    boolean isValid();

    static boolean isValidAssumption(Assumption assumption) {
        return assumption != null && assumption.isValid();
    }
}
