// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.sampler;

import com.oracle.svm.core.thread.ThreadListener;

/** The sampler that records call stacks at safepoints; samples are taken only in a built image. */
public class SafepointProfilingSampler implements ProfilingSampler, ThreadListener {
}
