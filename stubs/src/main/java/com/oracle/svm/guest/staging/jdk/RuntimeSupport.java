// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.guest.staging.jdk;

/** The newer name of {@link com.oracle.svm.core.jdk.RuntimeSupport}. */
public class RuntimeSupport {

    /** Code run at start-up or shutdown of an isolate. */
    @FunctionalInterface
    public interface Hook extends com.oracle.svm.core.jdk.RuntimeSupport.Hook {
    }
}
