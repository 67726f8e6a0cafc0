// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c.function;

public class CEntryPointErrors {
    /** The code of success. */
    public static final int NO_ERROR = 0;
}
