// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

/** Checks whether the image holds a Log4j version with the Log4Shell vulnerability. */
public class Log4ShellFeature implements com.oracle.svm.core.feature.InternalFeature {
    private String userWarning;

    /** The warning for the user when a vulnerable version is in the image, else null. */
    public String getUserWarning() {
        return userWarning;
    }
}
