// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.os;

import org.graalvm.word.UnsignedWord;

/** Maps the image heap of the image file into an isolate's heap. */
public abstract class AbstractImageHeapProvider implements ImageHeapProvider {

    /** The size the image heap takes in the image file. */
    public static UnsignedWord getImageHeapSizeInFile() {
        throw new UnsupportedOperationException("the image heap exists only in a built image");
    }
}
