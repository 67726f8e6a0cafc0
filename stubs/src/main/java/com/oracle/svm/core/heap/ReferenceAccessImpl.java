// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

import org.graalvm.word.UnsignedWord;

public class ReferenceAccessImpl {

    public UnsignedWord getMaxAddressSpaceSize() {
        return null;
    }
}
