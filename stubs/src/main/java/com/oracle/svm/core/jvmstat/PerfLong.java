// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jvmstat;

public class PerfLong {
    long value;
}
