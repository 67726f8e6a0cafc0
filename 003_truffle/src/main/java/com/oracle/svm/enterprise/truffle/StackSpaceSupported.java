package com.oracle.svm.enterprise.truffle;

import java.util.function.BooleanSupplier;

/**
 * Holds when the Truffle runtime's call target has the stack space check that the substitution
 * replaces, so runtimes without it build unchanged.
 */
final class StackSpaceSupported implements BooleanSupplier {
    @Override
    public boolean getAsBoolean() {
        // Looks the method up by name so this class loads against runtimes without it; a missing
        // class or missing method both mean unsupported.
        try {
            Class.forName("com.oracle.truffle.runtime.OptimizedCallTarget").getDeclaredMethod("ensureStackSpace", long.class);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return false;
        }
    }
}
