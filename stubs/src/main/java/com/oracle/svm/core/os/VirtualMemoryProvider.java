// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.os;

import org.graalvm.word.Pointer;
import org.graalvm.word.WordBase;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;

public class VirtualMemoryProvider {
    /** The access modes of memory, as bits. */
    public static final class Access {
        public static final int READ = 1;
        public static final int WRITE = 1 << 1;
    }

    /**
     * Null here, unlike the real one, which looks the provider up among the image singletons.
     */
    public static VirtualMemoryProvider get() {
        return null;
    }

    /** Releases the reserved range; 0 on success. */
    public int free(Pointer arg0, UnsignedWord arg1) {
        return 0;
    }

    /** The unit in which memory is reserved and mapped. */
    public UnsignedWord getGranularity() {
        throw new UnsupportedOperationException("virtual memory exists only in a built image");
    }

    /** Maps the file at the requested address; null when that fails. */
    public Pointer mapFile(PointerBase start, UnsignedWord nbytes, WordBase fileHandle, UnsignedWord offset, int access) {
        throw new UnsupportedOperationException("virtual memory exists only in a built image");
    }

    /** Gives the memory back to the operating system; 0 on success. */
    public int uncommit(PointerBase start, UnsignedWord nbytes) {
        throw new UnsupportedOperationException("virtual memory exists only in a built image");
    }

    public int protect(Pointer arg0, UnsignedWord arg1, int arg2) {
        return 0;
    }

    public Pointer reserve(UnsignedWord arg0, UnsignedWord arg1, boolean arg2) {
        return null;
    }

    /** Makes the reserved memory usable with the access; only a built image has memory to commit. */
    public Pointer commit(PointerBase start, UnsignedWord nbytes, int access) {
        throw new UnsupportedOperationException("virtual memory exists only in a built image");
    }
}
