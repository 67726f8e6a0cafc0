// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.profiles;

/** Records whether a branch was ever taken. */
public final class BranchProfile {

    private boolean visited;

    private BranchProfile() {
    }

    public static BranchProfile create() {
        return new BranchProfile();
    }

    public void enter() {
        // No deoptimization on first entry.
        visited = true;
    }
}
