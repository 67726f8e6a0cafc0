/*
 * Manages virtual memory for isolates whose heaps are guarded by Linux memory protection keys,
 * storing each isolate's key as an int in the eight bytes just below its heap base. Commit and
 * file mapping go through the inherited Posix code and are then re-protected with pkey_mprotect so
 * the pages carry that key. The pkey_alloc, pkey_mprotect and pkey_free functions are looked up by
 * name at run time, and key 0 is treated throughout as "no key". The current thread's access to
 * the key is granted by writing the protection key register, and a segfault with code 4 clears
 * that register. Protection domains are built from, and converted back to, the stored key.
 */
package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.log.Log;
import com.oracle.svm.core.os.MemoryProtectionProvider;
import com.oracle.svm.core.posix.PosixVirtualMemoryProvider;
import com.oracle.svm.core.posix.headers.Dlfcn;
import com.oracle.svm.core.posix.headers.Mman;
import com.oracle.svm.core.posix.headers.Signal;
import com.oracle.svm.core.snippets.KnownIntrinsics;

import jdk.graal.compiler.core.amd64.WriteProtectionKeyRegisterNode;

import org.graalvm.nativeimage.Isolates;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.function.CFunction;
import org.graalvm.nativeimage.c.function.CFunctionPointer;
import org.graalvm.nativeimage.c.function.InvokeCFunctionPointer;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordBase;
import org.graalvm.word.WordFactory;

/**
 * Memory provider for Intel Memory Protection Keys on Linux.
 *
 * This provider inherits most of the abstract virtual memory implementation,
 * with the actual implementation provided by Posix. Additionally, this
 * provider is also a memory protection provider, which adds the logic
 * controlling the access over individual protected heaps.
 */
@Platforms(Platform.LINUX_AMD64.class)
class PosixProtectionKeyMemoryProvider extends PosixVirtualMemoryProvider implements MemoryProtectionProvider {

    /**
     * Points at the eight bytes directly below the heap base; only the first int of that slot is
     * read or written.
     */
    private static final int keyOffset = -Long.BYTES;
    private static final UnsignedWord accessDisableMask = WordFactory.unsigned(0x55555554);

    private static final int protRead = 0x1;
    private static final int protWrite = 0x2;
    private static final int protExec = 0x4;
    /**
     * Matches the -1 that allocateKey returns when pkey_alloc fails or cannot be found.
     */
    static final int invalidKey = -1;

    /**
     * Call signature of pkey_mprotect; NO_TRANSITION lets it be invoked from uninterruptible code
     * without leaving the Java thread state.
     */
    interface ProtectFunction extends CFunctionPointer {
        @InvokeCFunctionPointer(transition = CFunction.Transition.NO_TRANSITION)
        int invoke(PointerBase address, UnsignedWord nbytes, int prot, int pkey);
    }

    private static final CGlobalData<CCharPointer> pkeyMprotectName = CGlobalDataFactory.createCString("pkey_mprotect");
    private static final CGlobalData<CCharPointer> pkeyAllocName = CGlobalDataFactory.createCString("pkey_alloc");
    private static final CGlobalData<CCharPointer> pkeyFreeName = CGlobalDataFactory.createCString("pkey_free");

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static ProtectFunction lookupPkeyMprotect() {
        // Resolves the symbol in the global scope on every call, with no caching; the result is
        // null when the C library does not export it, so callers test isNull before invoking.
        return (ProtectFunction) Dlfcn.dlsym(Dlfcn.RTLD_DEFAULT(), pkeyMprotectName.get());
    }

    interface PkeyAllocFunction extends CFunctionPointer {
        @InvokeCFunctionPointer(transition = CFunction.Transition.NO_TRANSITION)
        int invokeAlloc(UnsignedWord flags, UnsignedWord accessRights);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static PkeyAllocFunction lookupPkeyAlloc() {
        return (PkeyAllocFunction) Dlfcn.dlsym(Dlfcn.RTLD_DEFAULT(), pkeyAllocName.get());
    }

    interface PkeyFreeFunction extends CFunctionPointer {
        @InvokeCFunctionPointer(transition = CFunction.Transition.NO_TRANSITION)
        int invokeFree(int protectionKey);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static PkeyFreeFunction lookupPkeyFree() {
        return (PkeyFreeFunction) Dlfcn.dlsym(Dlfcn.RTLD_DEFAULT(), pkeyFreeName.get());
    }


    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int protect(PointerBase start, UnsignedWord nbytes, int access) {
        // If the isolate has a protection key,
        // use that when protecting memory.
        int key = getKeyPointer().readInt(0);
        // A stored key of 0 means no key was assigned, so plain mprotect is used.
        if (key != 0) {
            ProtectFunction f = lookupPkeyMprotect();
            if (f.isNull()) {
                // Mirrors a failed system call, so commit and mapFile undo their mapping.
                return -1;
            }
            return f.invoke(start, nbytes, accessAsProt(access), key);
        } else {
            return Mman.NoTransitions.mprotect(start, nbytes, accessAsProt(access));
        }
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer commit(PointerBase start, UnsignedWord nbytes, int access) {
        // The inherited commit maps the memory, but the pages do not yet carry the isolate's key,
        // so they are protected again with it.
        Pointer p = super.commit(start, nbytes, access);
        if (p.isNonNull()) {
            if (protect(p, nbytes, access) != 0) {
                // Unmapping on failure means the caller gets null and keeps no memory that is
                // mapped without the key.
                Mman.NoTransitions.munmap(p, nbytes);
                return ((Pointer) WordFactory.nullPointer());
            }
        }
        return p;
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer mapFile(PointerBase start, UnsignedWord nbytes, WordBase fileHandle, UnsignedWord offset,
                    int access) {
        Pointer p = super.mapFile(start, nbytes, fileHandle, offset, access);
        if (p.isNonNull()) {
            if (protect(p, nbytes, access) != 0) {
                Mman.NoTransitions.munmap(p, nbytes);
                return ((Pointer) WordFactory.nullPointer());
            }
        }
        return p;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int allocateKey() {
        PkeyAllocFunction f = lookupPkeyAlloc();
        if (f.isNull()) {
            return -1;
        }
        // Zero flags and zero access rights give a key with no access restriction at allocation
        // time; the kernel's key number, or -1, is returned unchanged.
        return f.invokeAlloc(WordFactory.zero(), WordFactory.zero());
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static Pointer getKeyPointer() {
        // Relies on the current heap base, so the slot can only be used once the heap base has
        // been set.
        return KnownIntrinsics.heapBase().add(keyOffset);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void setKey(int key) {
        // The other provider calls this right after setting the heap base, so the key lands below
        // the new heap.
        getKeyPointer().writeInt(0, key);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void releaseKey() {
        int key = getKeyPointer().readInt(0);
        // Key 0 is never freed, and if pkey_free cannot be found the key is left allocated.
        if (key != 0) {
            PkeyFreeFunction f = lookupPkeyFree();
            if (f.isNonNull()) {
                f.invokeFree(key);
            }
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void unlockCurrentIsolate() {
        int key = getKeyPointer().readInt(0);
        if (key != 0) {
            // The register holds two bits per key, so the mask clears only this key's pair; for
            // key 3, 0b11 shifted by 6 is 0xC0, and 0x55555554 & ~0xC0 gives 0x55555514, leaving
            // the bits of all other keys as they are.
            UnsignedWord mask = WordFactory.unsigned(0b11).shiftLeft(2 * key).not();
            WriteProtectionKeyRegisterNode.writeProtectionKeyRegister(accessDisableMask.and(mask));
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void handleSegfault(PointerBase signalInfo) {
        Signal.siginfo_t sigInfo = (Signal.siginfo_t) signalInfo;
        // 4 is SEGV_PKUERR
        if (sigInfo.si_code() == 4) {
            // Zero sets no restriction bits, so after a key fault the thread can reach memory of
            // every key again.
            WriteProtectionKeyRegisterNode.writeProtectionKeyRegister(WordFactory.zero());
        }
    }

    /**
     * Prints debugging information for protection key faults.
     */
    public void printSignalInfo(PointerBase signalInfo) {
        // Logs only key violations (code 4) and ignores every other segfault kind.
        Signal.siginfo_t sigInfo = (Signal.siginfo_t) signalInfo;
        if (sigInfo.si_code() != 4) {
            return;
        }
        Log log = Log.log();
        log.newline();
        log.string("Protection key access violation at memory address ").hex(sigInfo.si_addr().rawValue());
        log.newline();
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    PointerBase commitRaw(PointerBase start, UnsignedWord nbytes, int access) {
        // Skips the key re-protection in commit, so the pages keep the protection from the
        // inherited commit; the committed provider uses this for the page that holds the key and
        // flag.
        return super.commit(start, nbytes, access);
    }

    private static final class KeyProtectionDomain implements Isolates.ProtectionDomain {

        /**
         * The raw key number that asProtectionKey hands back.
         */
        final int key;

        KeyProtectionDomain(int key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return "Protection Domain with Linux memory protection key " + key;
        }

    }

    @Override
    public Isolates.ProtectionDomain getProtectionDomain() {
        // Computed on each call from the current isolate's key, since isolates may differ.
        int key = getKeyPointer().readInt(0);
        // With no key, the isolate reports no protection domain.
        if (key != 0) {
            return new KeyProtectionDomain(key);
        }
        return Isolates.ProtectionDomain.NO_DOMAIN;
    }

    @Override
    public int asProtectionKey(Isolates.ProtectionDomain domain) throws UnsupportedDomainException {
        // NO_DOMAIN becomes 0, meaning no key, and NEW_DOMAIN becomes -1, which reserveHeap treats
        // as a request to allocate a fresh key.
        if (Isolates.ProtectionDomain.NO_DOMAIN.equals(domain)) {
            return 0;
        } else if (Isolates.ProtectionDomain.NEW_DOMAIN.equals(domain)) {
            return -1;
        } else if (domain instanceof KeyProtectionDomain) {
            return ((KeyProtectionDomain) domain).key;
        } else {
            // Domains from other providers carry no key this class can read.
            throw new UnsupportedDomainException();
        }
    }
}
