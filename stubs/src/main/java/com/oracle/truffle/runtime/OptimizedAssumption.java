// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.runtime;

import com.oracle.truffle.api.Assumption;

/** An assumption that compiled code depends on; it holds until it is invalidated. */
public class OptimizedAssumption implements Assumption {
    private final String name;
    private volatile boolean valid = true;

    public OptimizedAssumption(String name) {
        this.name = name;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        // No dependent code is deoptimized here.
        valid = false;
    }

    @Override
    public String toString() {
        return "Assumption(" + name + (valid ? ")" : ", invalid)");
    }
}
