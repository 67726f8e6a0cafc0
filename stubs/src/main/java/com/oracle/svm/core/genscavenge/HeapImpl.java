// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.genscavenge;

/** The heap of the builder's own collector. */
public class HeapImpl extends com.oracle.svm.core.heap.Heap {
}
