// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import java.util.ArrayList;
import java.util.List;

import com.oracle.svm.core.log.Log;

/** What the image prints when it fails: the thunks that each print one part of the report. */
public final class SubstrateDiagnostics {
    private SubstrateDiagnostics() {
    }

    /** Where the failure happened. */
    public interface ErrorContext {
    }

    /** Prints one part of the report, at most a number of times per failure. */
    public abstract static class DiagnosticThunk {
        public abstract int maxInvocationCount();

        public abstract void printDiagnostics(Log log, ErrorContext context, int maxDiagnosticLevel, int invocationCount);
    }

    /** The thunks, in the order they print. */
    public static final class DiagnosticThunkRegistry {
        private static final DiagnosticThunkRegistry INSTANCE = new DiagnosticThunkRegistry();
        private final List<DiagnosticThunk> thunks = new ArrayList<>();

        public static DiagnosticThunkRegistry singleton() {
            return INSTANCE;
        }

        public synchronized void register(DiagnosticThunk thunk) {
            thunks.add(thunk);
        }
    }
}
