// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.sampler;

/** Information on the methods of the frames that the sampler records. */
public interface CallStackFrameMethodInfo {
}
