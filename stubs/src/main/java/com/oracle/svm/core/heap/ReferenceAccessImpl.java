// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

import org.graalvm.word.UnsignedWord;

public class ReferenceAccessImpl {

    /** The size of the address space that compressed references can reach. */
    public UnsignedWord getAddressSpaceSize() {
        throw new UnsupportedOperationException("references are encoded only in a built image");
    }

    public UnsignedWord getMaxAddressSpaceSize() {
        return null;
    }
}
