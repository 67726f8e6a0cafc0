// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

/** The feature of the Log4Shell check, {@link Log4ShellSupport}. */
public class Log4ShellFeature extends Log4ShellSupport implements com.oracle.svm.core.feature.InternalFeature {
}
