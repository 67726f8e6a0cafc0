// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix;

import org.graalvm.nativeimage.Isolates;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordBase;

public class PosixVirtualMemoryProvider extends com.oracle.svm.core.os.VirtualMemoryProvider {
    /** The mmap protection bits for an access mode (bit 0 read, bit 1 write, bit 2 execute, as in PROT_*). */
    protected static int accessAsProt(int access) {
        return access & 0b111;
    }


    /**
     * Reports success without changing any protection, unlike the real one, which calls mprotect.
     */
    public int protect(PointerBase start, UnsignedWord nbytes, int access) {
        return 0;
    }

    public Pointer commit(PointerBase start, UnsignedWord nbytes, int access) {
        return null;
    }

    public Pointer mapFile(PointerBase start, UnsignedWord nbytes, WordBase fileHandle, UnsignedWord offset, int access) {
        return null;
    }

    public void unlockCurrentIsolate() {
    }

    public void handleSegfault(PointerBase sigInfo) {
    }

    public Isolates.ProtectionDomain getProtectionDomain() {
        return null;
    }

    public int asProtectionKey(Isolates.ProtectionDomain domain) throws com.oracle.svm.core.os.MemoryProtectionProvider.UnsupportedDomainException {
        return 0;
    }
}
