// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.sampler;

/** The data the sampler keeps on the methods of the frames it records. */
public class CallStackFrameMethodData {
}
