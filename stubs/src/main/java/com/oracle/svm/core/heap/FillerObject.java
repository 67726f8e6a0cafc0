// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

/** The object that fills a gap in the heap so that it can be walked. */
public final class FillerObject {
}
