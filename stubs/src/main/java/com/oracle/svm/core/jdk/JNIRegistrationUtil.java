// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk;

/** Base of the classes that register JDK classes and members for JNI access. */
public class JNIRegistrationUtil {
}
