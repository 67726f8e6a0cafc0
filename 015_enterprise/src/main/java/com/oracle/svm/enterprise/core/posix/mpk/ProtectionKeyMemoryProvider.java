/*
 * Keeps the isolate's memory protection key as an int at heap base minus 8 and applies it in
 * protect, commit and mapFile. A nonzero key makes protect call pkey_mprotect, which is found with
 * dlsym at each call, while key 0 falls back to plain mprotect. PkeyAddressRangeProvider allocates
 * and stores the key at isolate creation, unlockCurrentIsolate narrows the PKRU register to the
 * current key, and the segfault hooks reset PKRU and report key violations. Because the key is
 * read through the current isolate's heap base, these methods need that base to be set already.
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

import org.graalvm.nativeimage.CurrentIsolate;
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
 * Uses the Intel memory protection key mechanism on Linux to provide page-level access protection.
 */
@Platforms(Platform.LINUX_AMD64.class)
class ProtectionKeyMemoryProvider extends PosixVirtualMemoryProvider implements MemoryProtectionProvider {

    private static final int KEY_OFFSET = -8;
    /**
     * PKRU holds two bits per key; this mask keeps key 0's bits clear and sets the lower bit of
     * each field for keys 1 through 15.
     */
    private static final UnsignedWord PKRU_DISABLE_MASK = WordFactory.unsigned(0x55555554);
    private static final int PROT_READ_BIT = 1;
    private static final int PROT_WRITE_BIT = 2;
    private static final int PROT_EXEC_BIT = 4;
    /**
     * When passed in isolate creation parameters, this value asks for a newly allocated key.
     */
    static final int NO_PROTECTION_KEY = -1;
    /**
     * Filled in by getProtectionDomain on its first call.
     */
    private Isolates.ProtectionDomain protectionDomain;

    @SuppressWarnings("unchecked")
    private static final CGlobalData<CCharPointer> PKEY_MPROTECT_SYMBOL = CGlobalDataFactory.createCString("pkey_mprotect");

    @SuppressWarnings("unchecked")
    private static final CGlobalData<CCharPointer> PKEY_ALLOC_SYMBOL = CGlobalDataFactory.createCString("pkey_alloc");

    @SuppressWarnings("unchecked")
    private static final CGlobalData<CCharPointer> PKEY_FREE_SYMBOL = CGlobalDataFactory.createCString("pkey_free");

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static MprotectFunction lookupPkeyMprotect() {
        // Looked up in the global symbol scope on each call; a null result means the function is
        // not exported.
        return Dlfcn.dlsym(Dlfcn.RTLD_DEFAULT(), PKEY_MPROTECT_SYMBOL.get());
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static PkeyAllocFunction lookupPkeyAlloc() {
        return Dlfcn.dlsym(Dlfcn.RTLD_DEFAULT(), PKEY_ALLOC_SYMBOL.get());
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static PkeyFreeFunction lookupPkeyFree() {
        return Dlfcn.dlsym(Dlfcn.RTLD_DEFAULT(), PKEY_FREE_SYMBOL.get());
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    public int protect(PointerBase startAddress, UnsignedWord size, int access) {
        // A key of 0 means the isolate runs without a key.
        int protectionKey = getKeyPointer().readInt(0);
        if (protectionKey != 0) {
            MprotectFunction mprotectFunction = lookupPkeyMprotect();
            if (mprotectFunction.isNull()) {
                return -1;
            }
            return mprotectFunction.invoke(startAddress, size, accessAsProt(access), protectionKey);
        }
        return Mman.NoTransitions.mprotect(startAddress, size, accessAsProt(access));
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer commit(PointerBase start, UnsignedWord nbytes, int access) {
        Pointer result = super.commit(start, nbytes, access);
        // Committed memory is tagged with the isolate's key; if tagging fails, the new mapping is
        // unmapped so that the caller gets null and no mapping is left behind.
        if (result.isNonNull() && protect(result, nbytes, access) != 0) {
            Mman.NoTransitions.munmap(result, nbytes);
            return WordFactory.nullPointer();
        }
        return result;
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer mapFile(PointerBase start, UnsignedWord nbytes, WordBase fileHandle, UnsignedWord offset, int access) {
        Pointer result = super.mapFile(start, nbytes, fileHandle, offset, access);
        // File mappings get the same tagging and rollback as commit.
        if (result.isNonNull() && protect(result, nbytes, access) != 0) {
            Mman.NoTransitions.munmap(result, nbytes);
            return WordFactory.nullPointer();
        }
        return result;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int allocateProtectionKey() {
        PkeyAllocFunction pkeyAlloc = lookupPkeyAlloc();
        if (pkeyAlloc.isNull()) {
            return NO_PROTECTION_KEY;
        }
        // pkey_alloc is called with no flags and no initial access restriction; its -1 failure
        // result equals NO_PROTECTION_KEY, which reserveAddressSpace checks.
        return pkeyAlloc.invoke(WordFactory.zero(), WordFactory.zero());
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static Pointer getKeyPointer() {
        // Heap base minus 8 is the int slot in the committed page below the heap that
        // PkeyAddressRangeProvider sets up.
        return ((Pointer) com.oracle.svm.core.Isolates.getHeapBase(CurrentIsolate.getIsolate())).add(KEY_OFFSET);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void setProtectionKey(int key) {
        getKeyPointer().writeInt(0, key);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void freeProtectionKey() {
        int protectionKey = getKeyPointer().readInt(0);
        // Key 0 stands for no key, so nothing is freed; a missing pkey_free is skipped without
        // error.
        if (protectionKey != 0) {
            PkeyFreeFunction pkeyFree = lookupPkeyFree();
            if (pkeyFree.isNonNull()) {
                pkeyFree.invoke(protectionKey);
            }
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void unlockCurrentIsolate() {
        int protectionKey = getKeyPointer().readInt(0);
        if (protectionKey != 0) {
            // Clears the current key's two bits in the disable mask. For key 1, 3 << 2 = 0xC;
            // inverted and ANDed with the mask, this gives 0x55555550, so keys 0 and 1 have both
            // bits clear and keys 2 to 15 keep their set bit.
            UnsignedWord pkruMask = WordFactory.unsigned(3).shiftLeft(2 * protectionKey).not();
            WritePkruNode.writeProtectionKeyRegister(PKRU_DISABLE_MASK.and(pkruMask));
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void handleSegfault(PointerBase rawSigInfo) {
        Signal.siginfo_t sigInfo = (Signal.siginfo_t) rawSigInfo;
        if (sigInfo.si_code() == 4) {
            // si_code 4 is the case that printSignalInfo reports as a protection key violation;
            // writing 0 to PKRU clears every key's bits.
            WritePkruNode.writeProtectionKeyRegister(WordFactory.zero());
        }
    }

    public void printSignalInfo(PointerBase rawSigInfo) {
        Signal.siginfo_t sigInfo = (Signal.siginfo_t) rawSigInfo;
        // Other fault codes print nothing here.
        if (sigInfo.si_code() != 4) {
            return;
        }
        Log log = Log.log();
        log.newline();
        log.string("Protection key access violation at memory address ").hex(sigInfo.si_addr().rawValue());
        log.newline();
    }

    /* Commits memory without assigning the isolate's protection key. */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    PointerBase commitWithoutProtection(PointerBase start, UnsignedWord nbytes, int access) {
        return super.commit(start, nbytes, access);
    }

    /** Function pointer to {@code pkey_mprotect}, looked up with {@code dlsym}. */
    interface MprotectFunction extends CFunctionPointer {
        /**
         * NO_TRANSITION lets these pointers be invoked from the uninterruptible callers without a
         * thread state change.
         */
        @InvokeCFunctionPointer(transition = CFunction.Transition.NO_TRANSITION)
        int invoke(PointerBase startAddress, UnsignedWord size, int prot, int pkey);
    }

    /** Function pointer to {@code pkey_alloc}, looked up with {@code dlsym}. */
    interface PkeyAllocFunction extends CFunctionPointer {
        @InvokeCFunctionPointer(transition = CFunction.Transition.NO_TRANSITION)
        int invoke(UnsignedWord flags, UnsignedWord accessRights);
    }

    /** Function pointer to {@code pkey_free}, looked up with {@code dlsym}. */
    interface PkeyFreeFunction extends CFunctionPointer {
        @InvokeCFunctionPointer(transition = CFunction.Transition.NO_TRANSITION)
        int invoke(int pkey);
    }

    private static final class ProtectionDomainImpl implements Isolates.ProtectionDomain {
        final int key;

        ProtectionDomainImpl(int key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return "Protection Domain with Linux memory protection key " + key;
        }
    }

    @Override
    public Isolates.ProtectionDomain getProtectionDomain() {
        // The key of the isolate that is current at the first call is kept for all later calls on
        // this provider.
        if (protectionDomain == null) {
            int protectionKey = getKeyPointer().readInt(0);
            if (protectionKey != 0) {
                protectionDomain = new ProtectionDomainImpl(protectionKey);
            } else {
                protectionDomain = Isolates.ProtectionDomain.NO_DOMAIN;
            }
        }
        return protectionDomain;
    }

    @Override
    public int asProtectionKey(Isolates.ProtectionDomain domain) throws MemoryProtectionProvider.UnsupportedDomainException {
        // Reverses getProtectionDomain: NO_DOMAIN maps to key 0, and NEW_DOMAIN maps to -1, which
        // reserveAddressSpace turns into a freshly allocated key.
        if (Isolates.ProtectionDomain.NO_DOMAIN.equals(domain)) {
            return 0;
        } else if (Isolates.ProtectionDomain.NEW_DOMAIN.equals(domain)) {
            return -1;
        } else if (domain instanceof ProtectionDomainImpl) {
            return ((ProtectionDomainImpl) domain).key;
        }
        throw new MemoryProtectionProvider.UnsupportedDomainException();
    }
}
