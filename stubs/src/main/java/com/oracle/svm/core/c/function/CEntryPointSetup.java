// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c.function;

/** The usual ways an entry point enters and leaves its isolate; only a built image runs them. */
public final class CEntryPointSetup {
    private CEntryPointSetup() {
    }

    /** Creates an isolate and enters it. */
    public static final class EnterCreateIsolatePrologue {
    }

    /** Leaves the isolate and tears it down. */
    public static final class LeaveTearDownIsolateEpilogue {
    }
}
