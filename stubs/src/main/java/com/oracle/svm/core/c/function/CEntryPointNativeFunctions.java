// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c.function;

import java.util.function.Function;

/** The entry points the image offers to native code. */
public final class CEntryPointNativeFunctions {
    private CEntryPointNativeFunctions() {
    }

    /** The symbol name of an entry point: its name as given. */
    public static final class NameTransformation implements Function<String, String> {
        @Override
        public String apply(String name) {
            return name;
        }
    }
}
