/*
 * Extends POSIX virtual memory with Linux memory protection keys. pkey_mprotect, pkey_alloc and
 * pkey_free are looked up through dlsym on each use, and a missing symbol is treated as failure or
 * skipped. The isolate's key is an int at heapBase-8, written by storeKey while the heap is
 * reserved. Protection, commit, key release, unlocking and the domain query all read the key there
 * and treat 0 as no key. The PKRU register is written directly, either to grant the current key
 * access or to lift every restriction after a key fault.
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
import jdk.graal.compiler.word.Word;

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

@Platforms(Platform.LINUX_AMD64.class)
class ProtectionKeyMemoryProvider extends PosixVirtualMemoryProvider implements MemoryProtectionProvider {
    /**
     * The int key occupies bytes -8 to -5 below the heap base, inside the page that
     * ProtectedHeapMemoryProvider commits there and above its flag byte at -12.
     */
    private static final int keyStorageOffset = -2 * Integer.BYTES;

    /*
     * Indexed from 0-15, memory protection keys belong to disjoint two-bit fields in the PKRU
     * register. This mask sets the access-disable bit of every key except key 0.
     */
    private static final UnsignedWord allKeysMask = Word.unsigned(0x55555554L);

    /**
     * readFlag | writeFlag is 3, which unlockCurrentIsolate shifts to cover both PKRU bits of one
     * key.
     */
    private static final int readFlag = 1;
    private static final int writeFlag = 2;
    private static final int execFlag = 4;
    /**
     * Serves both as the "allocate a new key" request in the isolate arguments and as the failure
     * result of allocateKey, matching pkey_alloc's -1.
     */
    static final int invalidKey = -1;

    /**
     * Computed lazily on the first getProtectionDomain call and reused afterwards.
     */
    private Isolates.ProtectionDomain domain;

    /**
     * The symbol names live as C strings in image global data, so the uninterruptible lookups can
     * hand them to dlsym.
     */
    private static final CGlobalData<CCharPointer> pkeyMprotectName = CGlobalDataFactory.createCString("pkey_mprotect");
    private static final CGlobalData<CCharPointer> pkeyAllocName = CGlobalDataFactory.createCString("pkey_alloc");
    private static final CGlobalData<CCharPointer> pkeyFreeName = CGlobalDataFactory.createCString("pkey_free");

    interface PkeyMprotectFunction extends CFunctionPointer {
        @InvokeCFunctionPointer(transition = CFunction.Transition.NO_TRANSITION)
        int mprotectWithKey(PointerBase address, UnsignedWord size, int prot, int pkey);
    }

    interface PkeyAllocFunction extends CFunctionPointer {
        @InvokeCFunctionPointer(transition = CFunction.Transition.NO_TRANSITION)
        int allocKey(UnsignedWord flags, UnsignedWord accessRights);
    }

    interface PkeyFreeFunction extends CFunctionPointer {
        @InvokeCFunctionPointer(transition = CFunction.Transition.NO_TRANSITION)
        int freeKey(int pkey);
    }

    /**
     * dlsym with RTLD_DEFAULT yields null when the C library lacks the symbol, and callers check
     * for that before invoking.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static PkeyMprotectFunction lookupPkeyMprotect() {
        return (PkeyMprotectFunction) Dlfcn.dlsym(Dlfcn.RTLD_DEFAULT(), (CCharPointer) pkeyMprotectName.get());
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static PkeyAllocFunction lookupPkeyAlloc() {
        return (PkeyAllocFunction) Dlfcn.dlsym(Dlfcn.RTLD_DEFAULT(), (CCharPointer) pkeyAllocName.get());
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static PkeyFreeFunction lookupPkeyFree() {
        return (PkeyFreeFunction) Dlfcn.dlsym(Dlfcn.RTLD_DEFAULT(), (CCharPointer) pkeyFreeName.get());
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int protect(PointerBase start, UnsignedWord nbytes, int access) {
        // With key 0 the range gets a plain mprotect; otherwise pkey_mprotect also tags it with
        // the isolate's key, and -1 is returned if that function cannot be found.
        int pkey = keyStoragePointer().readInt(0);

        if (pkey != 0) {
            PkeyMprotectFunction mprotectFunction = lookupPkeyMprotect();
            if (mprotectFunction.isNull()) {
                return -1;
            }
            return mprotectFunction.mprotectWithKey(start, nbytes, accessAsProt(access), pkey);
        }

        return Mman.NoTransitions.mprotect(start, nbytes, accessAsProt(access));
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer commit(PointerBase start, UnsignedWord nbytes, int access) {
        // Newly committed memory is immediately tagged via protect; if that fails the mapping is
        // undone and null is returned, so callers never receive untagged memory.
        Pointer result = super.commit(start, nbytes, access);
        if (result.isNonNull() && protect(result, nbytes, access) != 0) {
            Mman.NoTransitions.munmap(result, nbytes);
            return Word.nullPointer();
        }
        return result;
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer mapFile(PointerBase start, UnsignedWord nbytes, WordBase fileHandle, UnsignedWord offset, int access) {
        // Applies the same tag-or-unmap rule as commit to file mappings.
        Pointer result = super.mapFile(start, nbytes, fileHandle, offset, access);
        if (result.isNonNull() && protect(result, nbytes, access) != 0) {
            Mman.NoTransitions.munmap(result, nbytes);
            return Word.nullPointer();
        }
        return result;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int allocateKey() {
        PkeyAllocFunction allocFunction = lookupPkeyAlloc();
        if (allocFunction.isNull()) {
            return ProtectionKeyMemoryProvider.invalidKey;
        }
        // Flags and initial access rights are both zero, so the new key starts without
        // restrictions; a failure returns -1, equal to invalidKey.
        return allocFunction.allocKey(Word.zero(), Word.zero());
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static Pointer keyStoragePointer() {
        return KnownIntrinsics.heapBase().add(keyStorageOffset);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void storeKey(int key) {
        // Valid only after the heap base is set and the page below it is committed.
        keyStoragePointer().writeInt(0, key);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void releaseKey() {
        // Key 0 is never freed, and a missing pkey_free silently leaves the key allocated.
        int pkey = keyStoragePointer().readInt(0);
        if (pkey != 0) {
            PkeyFreeFunction freeFunction = lookupPkeyFree();
            if (freeFunction.isNonNull()) {
                freeFunction.freeKey(pkey);
            }
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void unlockCurrentIsolate() {
        int pkey = keyStoragePointer().readInt(0);
        if (pkey != 0) {
            /* Clear the access-disable and write-disable bits of the current key. */
            UnsignedWord unrestrictBitmask = Word.unsigned(readFlag | writeFlag).shiftLeft(2 * pkey).not();
            /* Keep the access-disable bits of all other keys except key 0. */
            UnsignedWord newPkru = allKeysMask.and(unrestrictBitmask);
            // Example for key 3: 3 shifted by 6 is 0xC0, and its complement ANDed with 0x55555554
            // gives 0x55555514, so key 3 and key 0 become accessible while every other key stays
            // access-disabled.
            WriteProtectionKeyRegisterNode.writeProtectionKeyRegister(newPkru);
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void handleSegfault(PointerBase handlerData) {
        // Other si_code values fall through untouched. After a key fault, PKRU stays 0 for this
        // thread until it is written again, for example by unlockCurrentIsolate.
        Signal.siginfo_t info = (Signal.siginfo_t) handlerData;
        /* si_code 4 is SEGV_PKUERR. */
        if (info.si_code() == 4) {
            /* On a protection key violation, lift the restrictions of all keys. */
            WriteProtectionKeyRegisterNode.writeProtectionKeyRegister(Word.zero());
            return;
        }
    }

    /**
     * Logs only key violations (si_code 4), reporting the faulting address in hex.
     */
    public void printSignalInfo(PointerBase handlerData) {
        Signal.siginfo_t info = (Signal.siginfo_t) handlerData;
        if (info.si_code() != 4) {
            return;
        }

        Log log = Log.log();
        log.newline();
        log.string("Protection key access violation at memory address ").hex(info.si_addr().rawValue());
        log.newline();
    }

    /**
     * Skips the protect step of commit, which would read the key storage before the page holding
     * it is committed; ProtectedHeapMemoryProvider uses it for exactly that page.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    PointerBase commitUnprotected(PointerBase start, UnsignedWord nbytes, int access) {
        return super.commit(start, nbytes, access);
    }

    /**
     * Wraps a key number so that asProtectionKey can map the domain back to the same key.
     */
    private static final class ProtectionKeyDomain implements Isolates.ProtectionDomain {
        final int key;

        ProtectionKeyDomain(int key) {
            super();
            this.key = key;
        }

        @Override
        public String toString() {
            return "Protection Domain with Linux memory protection key " + key;
        }
    }

    @Override
    public Isolates.ProtectionDomain getProtectionDomain() {
        // The first call fixes the result from whatever key is stored at that time; key 0 yields
        // NO_DOMAIN.
        if (domain == null) {
            int pkey = keyStoragePointer().readInt(0);
            if (pkey != 0) {
                domain = new ProtectionKeyDomain(pkey);
            } else {
                domain = Isolates.ProtectionDomain.NO_DOMAIN;
            }
        }
        return domain;
    }

    @Override
    public int asProtectionKey(Isolates.ProtectionDomain domain) throws UnsupportedDomainException {
        // NO_DOMAIN maps to key 0 (untagged), NEW_DOMAIN to invalidKey so that heap reservation
        // allocates a fresh key, and a ProtectionKeyDomain to its key; any other domain throws.
        if (Isolates.ProtectionDomain.NO_DOMAIN.equals(domain)) {
            return 0;
        }

        if (Isolates.ProtectionDomain.NEW_DOMAIN.equals(domain)) {
            return invalidKey;
        }

        if (domain instanceof ProtectionKeyDomain) {
            ProtectionKeyDomain pkeyDomain = (ProtectionKeyDomain) domain;
            return pkeyDomain.key;
        }

        throw new MemoryProtectionProvider.UnsupportedDomainException();
    }
}
