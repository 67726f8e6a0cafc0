// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import org.graalvm.nativeimage.ImageSingletons;

/** Checks whether the image holds a Log4j version with the Log4Shell vulnerability; the start checks none. */
public class Log4ShellSupport {
    /**
     * Never set in this stub, so always null.
     */
    private String userWarning;

    public static Log4ShellSupport singleton() {
        return ImageSingletons.lookup(Log4ShellSupport.class);
    }

    /** The warning for the user when a vulnerable version is in the image, else null. */
    public String getUserWarning() {
        return userWarning;
    }
}
