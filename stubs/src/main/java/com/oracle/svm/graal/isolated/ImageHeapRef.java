// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.isolated;

import org.graalvm.word.PointerBase;

/** The place of an object in the image heap, which all isolates of the image share. */
public interface ImageHeapRef<T> extends PointerBase {
}
