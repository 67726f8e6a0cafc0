// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.UnsignedWord;

import jdk.graal.compiler.core.common.CompressEncoding;

public class ReferenceAccessImpl implements ReferenceAccess {

    @Override
    public Object uncompressReference(UnsignedWord ref) {
        throw new UnsupportedOperationException("references are encoded only in a built image");
    }

    /** The encoding the build registered for compressed references. */
    @Override
    public CompressEncoding getCompressEncoding() {
        return ImageSingletons.lookup(CompressEncoding.class);
    }

    /** The size of the address space that compressed references can reach. */
    @Override
    public UnsignedWord getAddressSpaceSize() {
        throw new UnsupportedOperationException("references are encoded only in a built image");
    }
}
