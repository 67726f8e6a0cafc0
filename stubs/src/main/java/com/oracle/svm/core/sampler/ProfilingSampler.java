// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.sampler;

/** A sampler of the call stacks of the image's threads. */
public interface ProfilingSampler {
}
