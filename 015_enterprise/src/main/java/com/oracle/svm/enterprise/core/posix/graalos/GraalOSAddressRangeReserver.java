/*
 * Reserves an inaccessible, private anonymous address range through the visor-call mmap in
 * MmapSyscalls, and turns a failed mapping into a null pointer for callers that test with isNull.
 */
package com.oracle.svm.enterprise.core.posix.graalos;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.posix.headers.Mman;

import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

public class GraalOSAddressRangeReserver implements com.oracle.svm.enterprise.core.AddressRangeReserver {
    protected static final int FD_NONE = -1;
    protected static final int OFFSET_ZERO = 0;

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer reserve(UnsignedWord size, UnsignedWord alignment) {
        int prot = Mman.PROT_NONE();
        int flags = Mman.MAP_ANON() | Mman.MAP_PRIVATE() | Mman.MAP_NORESERVE();

        // Passing a null start leaves placement to the kernel, and mmap is given no alignment
        // argument.
        Pointer result = MmapSyscalls.mmap(WordFactory.nullPointer(), size, prot, flags, FD_NONE, OFFSET_ZERO);

        // Only with assertions enabled is a successful address checked to be a multiple of
        // alignment.
        assert result.equal(Mman.MAP_FAILED()) || result.unsignedRemainder(alignment).equal(0);

        if (result.equal(Mman.MAP_FAILED())) {
            return WordFactory.nullPointer();
        }
        return result;
    }
}
