// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

public class Log4ShellSupport {

    private String userWarning;

    public static Log4ShellSupport singleton() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(Log4ShellSupport.class);
    }

    /** The warning for the user when a vulnerable Log4j version is in the image, else null. */
    public String getUserWarning() {
        return userWarning;
    }
}
