// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.nmt;

/** What native memory is used for, as the native memory tracking counts it. */
public enum NmtCategory {
    GC,
    Internal
}
