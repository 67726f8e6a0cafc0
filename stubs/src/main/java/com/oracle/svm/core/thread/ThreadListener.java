// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.thread;

/** Told by the image's threads as they start and stop; only a built image has such threads. */
public interface ThreadListener {
}
