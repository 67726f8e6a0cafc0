/*
 * Wraps POSIX virtual memory so that committed and file-mapped memory is tagged with the current
 * isolate's protection key, read from an int slot 8 bytes below the heap base. Key 0 stands for no
 * isolate-specific key and falls back to plain mprotect. It also allocates and frees keys, writes
 * the PKRU register so that only the current isolate's key and key 0 are open, and on a key fault
 * resets PKRU and can log the faulting key and address. Because the slot is found through the
 * current isolate's heap base, that heap base must be set before the key methods are used.
 */
package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.graal.enterprise.mpk.ProtectionKeyRegisterAccess;
import com.oracle.svm.core.Isolates;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.log.Log;
import com.oracle.svm.core.os.MemoryProtectionProvider;
import com.oracle.svm.core.posix.PosixVirtualMemoryProvider;
import com.oracle.svm.core.posix.headers.Mman;
import com.oracle.svm.core.thread.VMThreads;

import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordBase;
import org.graalvm.word.WordFactory;

/**
 * Implements memory protection key management.
 */
@Platforms(Platform.LINUX_AMD64.class)
class MpkVirtualMemoryProvider extends PosixVirtualMemoryProvider implements MemoryProtectionProvider {
    /**
     * The slot is inside the page that MpkIsolateMemoryProvider commits just below the heap base.
     */
    private static final int keyOffset = -8;
    /*
     * Sets the access-disable bit of every protection key except key 0.
     */
    private static final UnsignedWord pkruMask = WordFactory.unsigned(0x55555554);
    /*
     * Per-key PKRU bits: access disable and write disable.
     */
    private static final int accessDisableBit = 1;
    private static final int writeDisableBit = 2;

    @Uninterruptible(reason = "May be called from uninterruptible code.")
    public int protect(PointerBase start, UnsignedWord nbytes, int access) {
        // Key 0 means the isolate has no key of its own, so the plain mprotect is used instead.
        int pkey = keySlotPointer().readInt(0);
        if (pkey != 0) {
            return LinuxExtendedHeaders.PkeyNatives.pkey_mprotect(start, nbytes, accessAsProt(access), pkey);
        }
        return Mman.NoTransitions.mprotect(start, nbytes, accessAsProt(access));
    }

    @Uninterruptible(reason = "May be called from uninterruptible code.", mayBeInlined = true)
    @Override
    public Pointer commit(PointerBase start, UnsignedWord nbytes, int access) {
        Pointer result = super.commit(start, nbytes, access);
        // If tagging with the key fails, the mapping is undone and null is returned, so callers
        // never receive memory without the isolate's key.
        if (result.isNonNull() && protect(result, nbytes, access) != 0) {
            Mman.NoTransitions.munmap(result, nbytes);
            return WordFactory.nullPointer();
        }
        return result;
    }

    @Uninterruptible(reason = "May be called from uninterruptible code.", mayBeInlined = true)
    @Override
    public Pointer mapFile(PointerBase requestedAddress, UnsignedWord nbytes, WordBase fileHandle, UnsignedWord offset, int access) {
        Pointer result = super.mapFile(requestedAddress, nbytes, fileHandle, offset, access);
        if (result.isNonNull() && protect(result, nbytes, access) != 0) {
            Mman.NoTransitions.munmap(result, nbytes);
            return WordFactory.nullPointer();
        }
        return result;
    }

    @Uninterruptible(reason = "May be called from uninterruptible code.")
    public int allocateProtectionKey() {
        // Passes no flags and no initial access restrictions; the result is the new key, or -1 on
        // failure as pkey_alloc reports it.
        return LinuxExtendedHeaders.PkeyNatives.pkey_alloc(WordFactory.zero(), WordFactory.zero());
    }

    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static Pointer keySlotPointer() {
        return ((Pointer) Isolates.getHeapBase(CurrentIsolate.getIsolate())).add(keyOffset);
    }

    @Uninterruptible(reason = "May be called from uninterruptible code.")
    public void setProtectionKey(int pkey) {
        keySlotPointer().writeInt(0, pkey);
    }

    @Uninterruptible(reason = "May be called from uninterruptible code.")
    public void freeProtectionKey() {
        int pkey = keySlotPointer().readInt(0);
        // Key 0 is the default key and is never passed to pkey_free.
        if (pkey != 0) {
            LinuxExtendedHeaders.PkeyNatives.pkey_free(pkey);
        }
    }

    @Uninterruptible(reason = "May be called from uninterruptible code.")
    public void unlockCurrentIsolate() {
        /*
         * Clear both bits of the current isolate's key; all other keys except key 0 stay
         * access-disabled.
         */
        int pkey = keySlotPointer().readInt(0);
        // Example: for key 1, binary 11 shifted left by 2 gives 0xC, and 0x55555554 masked with
        // its complement gives 0x55555550, clearing key 1's access-disable bit while keys 2 to 15
        // stay disabled. With key 0 the register is left unchanged.
        if (pkey != 0) {
            UnsignedWord aadd = WordFactory.unsigned(accessDisableBit | writeDisableBit).shiftLeft(2 * pkey);
            aadd = aadd.not();
            ProtectionKeyRegisterAccess.writeProtectionKeyRegister(pkruMask.and(aadd));
        }
    }

    @Uninterruptible(reason = "May be called from uninterruptible code.")
    public void handleSegfault(PointerBase signalInfo) {
        LinuxExtendedHeaders.segv_siginfo_t siginfo = (LinuxExtendedHeaders.segv_siginfo_t) signalInfo;
        // Segfaults with any other code leave PKRU unchanged.
        if (siginfo.si_code() == LinuxExtendedHeaders.SEGV_PKUERR()) {
            // Reset the PKRU so that all protection keys are accessible again.
            ProtectionKeyRegisterAccess.writeProtectionKeyRegister(WordFactory.zero());
        }
    }

    @Uninterruptible(reason = "Must be uninterruptible until we get immune to safepoints.", calleeMustBe = false)
    public void printSignalInfo(PointerBase signalInfo) {
        LinuxExtendedHeaders.segv_siginfo_t siginfo = (LinuxExtendedHeaders.segv_siginfo_t) signalInfo;
        // The thread status changes before the code check, so it changes even when nothing is
        // printed.
        VMThreads.StatusSupport.setStatusIgnoreSafepoints();

        if (siginfo.si_code() != LinuxExtendedHeaders.SEGV_PKUERR()) {
            return;
        }
        Log log = Log.log();
        log.newline();
        // The key is printed in decimal and the faulting address in hex.
        log.string("Protection key ").number(siginfo.si_pkey(), 10, false)
                .string(" access violation at memory address ").hex(siginfo.si_addr().rawValue());
        log.newline();
    }

    @Uninterruptible(reason = "May be called from uninterruptible code.")
    PointerBase commitDirect(PointerBase start, UnsignedWord nbytes, int access) {
        return super.commit(start, nbytes, access);
    }
}
