// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.deopt;

/** A frame of compiled code that has been deoptimized, as a stack walk meets it. */
public final class DeoptimizedFrame {
}
