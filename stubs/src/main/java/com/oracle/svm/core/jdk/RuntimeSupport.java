// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk;

/** Runs hooks when the image starts and stops. */
public class RuntimeSupport {
    /** Code run at start-up or shutdown of an isolate. */
    @FunctionalInterface
    public interface Hook {
        void execute(boolean isFirstIsolate);
    }
}
