package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.log.Log;
import com.oracle.svm.core.os.MemoryProtectionProvider;
import com.oracle.svm.core.posix.PosixVirtualMemoryProvider;
import com.oracle.svm.core.posix.headers.Dlfcn;
import com.oracle.svm.core.posix.headers.Mman;
import com.oracle.svm.core.posix.headers.Signal;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.guest.staging.c.CGlobalData;
import com.oracle.svm.guest.staging.c.CGlobalDataFactory;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonLayeredInstallationKind;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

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
import org.graalvm.word.impl.Word;

/**
 * Tags isolate memory with a Linux protection key read from just below the heap base; a key of 0
 * means no protection key is used.
 */
@Platforms({Platform.LINUX_AMD64.class})
@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.SingleLayer.class, layeredInstallationKind = SingletonLayeredInstallationKind.InitialLayerOnly.class)
class LinuxProtectionKeyVirtualMemoryProvider extends PosixVirtualMemoryProvider implements MemoryProtectionProvider {
    /**
     * Offset from {@link KnownIntrinsics#heapBase()}, where the memory protection key of the
     * corresponding isolate is stored.
     */
    private static final int KEY_OFFSET_FROM_HEAP_BASE = -Long.BYTES;

    // Two bits per key, with access denied on every key except key 0, whose bits are 00.
    private static final UnsignedWord DENY_ALL_ACCESS = Word.unsigned(0b0101_0101_0101_0101_0101_0101_0101_0100);
    private static final int PKEY_DISABLE_ACCESS = 1;
    private static final int PKEY_DISABLE_WRITE = 2;
    private static final int SEGV_PKUERR = 4;

    // Requests a freshly allocated key instead of a caller-supplied one.
    static final int AUTO_ALLOCATE_PKU = -1;

    private Isolates.ProtectionDomain protectionDomain;

    /**
     * Signature: {@code int pkey_mprotect(void *addr, size_t len, unsigned long prot, int pkey)}.
     *
     * This is a Linux-specific function that is not generally present in libc. We thus resolve it
     * from the dynamic linker's default symbol list.
     */
    interface PKeyMprotect extends CFunctionPointer {
        @InvokeCFunctionPointer(transition = CFunction.Transition.NO_TRANSITION)
        int call(PointerBase addr, UnsignedWord len, int prot, int pkey);
    }

    private static final CGlobalData<CCharPointer> PKEY_MPROTECT_SYMBOL = CGlobalDataFactory.createCString("pkey_mprotect");

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static PKeyMprotect getPKeyMprotect() {
        // Looked up on every call; a null result means the running libc does not provide the
        // function.
        return (PKeyMprotect) Dlfcn.NoTransitions.dlsym(Dlfcn.RTLD_DEFAULT(), PKEY_MPROTECT_SYMBOL.get());
    }

    /**
     * Signature: {@code int pkey_alloc(unsigned int flags, unsigned int access_rights)}.
     *
     * This is a Linux-specific function that is not generally present in libc. We thus resolve it
     * from the dynamic linker's default symbol list.
     */
    interface PKeyAlloc extends CFunctionPointer {
        @InvokeCFunctionPointer(transition = CFunction.Transition.NO_TRANSITION)
        int call(UnsignedWord flags, UnsignedWord accessRights);
    }

    private static final CGlobalData<CCharPointer> PKEY_ALLOC_SYMBOL = CGlobalDataFactory.createCString("pkey_alloc");

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static PKeyAlloc getPKeyAlloc() {
        return (PKeyAlloc) Dlfcn.NoTransitions.dlsym(Dlfcn.RTLD_DEFAULT(), PKEY_ALLOC_SYMBOL.get());
    }

    /**
     * Signature: {@code int pkey_free(int pkey)}.
     *
     * This is a Linux-specific function that is not generally present in libc. We thus resolve it
     * from the dynamic linker's default symbol list.
     */
    interface PKeyFree extends CFunctionPointer {
        @InvokeCFunctionPointer(transition = CFunction.Transition.NO_TRANSITION)
        int call(int pkey);
    }

    private static final CGlobalData<CCharPointer> PKEY_FREE_SYMBOL = CGlobalDataFactory.createCString("pkey_free");

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static PKeyFree getPKeyFree() {
        return (PKeyFree) Dlfcn.NoTransitions.dlsym(Dlfcn.RTLD_DEFAULT(), PKEY_FREE_SYMBOL.get());
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int protect(PointerBase start, UnsignedWord nbytes, int access) {
        // Check if we are using a protection key.
        int pkey = keyAddress().readInt(0);
        // Key 0 is the default key, so plain mprotect behaves the same and needs no lookup.
        if (pkey != 0) {
            // Call pkey_mprotect with the protection key.
            PKeyMprotect pKeyMprotect = getPKeyMprotect();
            if (pKeyMprotect.isNull()) {
                // Failing here makes commit and mapFile unmap the memory, so untagged memory is
                // never handed out.
                return -1;
            }
            return pKeyMprotect.call(start, nbytes, accessAsProt(access), pkey);
        } else {
            // Call mprotect without a protection key.
            return Mman.NoTransitions.mprotect(start, nbytes, accessAsProt(access));
        }
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer commit(PointerBase start, UnsignedWord nbytes, int access) {
        // Call mmap to map the memory.
        Pointer p = super.commit(start, nbytes, access);

        // Set the appropriate protection key or remove memory access.
        if (p.isNonNull() && protect(p, nbytes, access) != 0) {
            // The mapping is undone when tagging fails, so a null return never leaves memory
            // mapped.
            Mman.NoTransitions.munmap(p, nbytes);
            return Word.nullPointer();
        }
        return p;
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Pointer mapFile(PointerBase start, UnsignedWord nbytes, WordBase fileHandle, UnsignedWord offset, int access) {
        // Call mmap to map the memory.
        Pointer p = super.mapFile(start, nbytes, fileHandle, offset, access);

        // Tag the mapping with the protection key of the isolate so that it stays accessible.
        if (p.isNonNull() && protect(p, nbytes, access) != 0) {
            Mman.NoTransitions.munmap(p, nbytes);
            return Word.nullPointer();
        }
        return p;
    }

    /**
     * Creates a new Linux protection key and returns the key or -1 on error.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int createKey() {
        PKeyAlloc pKeyAlloc = getPKeyAlloc();
        if (pKeyAlloc.isNull()) {
            return -1;
        }
        // Zero flags and zero access rights give a key with full access; access is then limited
        // through the register.
        return pKeyAlloc.call(Word.zero(), Word.zero());
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static Pointer keyAddress() {
        return KnownIntrinsics.heapBase().add(KEY_OFFSET_FROM_HEAP_BASE);
    }

    /**
     * Writes the key at {@link #KEY_OFFSET_FROM_HEAP_BASE} from the heap base of the current
     * isolate.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void setIsolateKey(int key) {
        keyAddress().writeInt(0, key);
    }

    /** Frees the protection key of the current isolate. */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void freeIsolateKey() {
        int pkey = keyAddress().readInt(0);
        // Key 0 is the default key and must not be freed.
        if (pkey != 0) {
            PKeyFree pKeyFree = getPKeyFree();
            if (pKeyFree.isNonNull()) {
                pKeyFree.call(pkey);
            }
        }
    }

    /**
     * Unlocks the protection key of the current isolate. Only the protection key belonging to the
     * current isolate is unlocked; keys that belong to other isolates are still locked.
     */
    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void unlockCurrentIsolate() {
        int pkey = keyAddress().readInt(0);
        if (pkey != 0) {

            // The access rights are stored in two bits per key:
            // (1) Bit 1: Write-disable bit
            // (2) Bit 0: Access-disable bit
            //
            // All keys except key 0 are denied access, then the bits of the current isolate's key
            // are cleared.
            UnsignedWord invertedMask = Word.unsigned(0b11).shiftLeft(pkey * 2).not();
            // This replaces the whole register, so keys unlocked earlier for other isolates are
            // locked again.
            WriteProtectionKeyRegisterNode.writeProtectionKeyRegister(DENY_ALL_ACCESS.and(invertedMask));
        }
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void handleSegfault(PointerBase sigInfo) {
        Signal.siginfo_t segvSignalInfo = (Signal.siginfo_t) sigInfo;
        // Only key violations reset the register; other segfaults are left untouched.
        if (segvSignalInfo.si_code() == SEGV_PKUERR) {
            // The register might still deny access to protected memory; reset it to avoid
            // endlessly reraising the signal.
            WriteProtectionKeyRegisterNode.writeProtectionKeyRegister(Word.zero());
        }
    }

    public void printSignalInfo(PointerBase sigInfo) {
        Signal.siginfo_t segvSignalInfo = (Signal.siginfo_t) sigInfo;
        int cause = segvSignalInfo.si_code();
        if (cause != SEGV_PKUERR) {
            return;
        }

        Log log = Log.log();
        log.newline();
        log.string("Protection key access violation at memory address ").hex(segvSignalInfo.si_addr().rawValue());
        log.newline();
    }

    /**
     * Same as {@link #commit}, but does not tag the memory with the protection key of the isolate.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    PointerBase commitWithoutPkey(PointerBase start, UnsignedWord nbytes, int access) {
        return super.commit(start, nbytes, access);
    }

    private static final class MemoryProtectionKeyDomain implements Isolates.ProtectionDomain {
        final int pkey;

        MemoryProtectionKeyDomain(int pkey) {
            this.pkey = pkey;
        }

        @Override
        public String toString() {
            return "Protection Domain with Linux memory protection key " + pkey;
        }
    }

    @Override
    public Isolates.ProtectionDomain getProtectionDomain() {
        // Cached per provider, so a later change to the stored key is not seen.
        if (protectionDomain == null) {
            // The domain is determined once and cached.
            int pkey = keyAddress().readInt(0);
            if (pkey != 0) {
                protectionDomain = new MemoryProtectionKeyDomain(pkey);
            } else {
                protectionDomain = Isolates.ProtectionDomain.NO_DOMAIN;
            }
        }
        return protectionDomain;
    }

    @Override
    public int asProtectionKey(Isolates.ProtectionDomain domain) throws UnsupportedDomainException {
        if (Isolates.ProtectionDomain.NO_DOMAIN.equals(domain)) {
            return 0;
        }
        if (Isolates.ProtectionDomain.NEW_DOMAIN.equals(domain)) {
            // -1 equals AUTO_ALLOCATE_PKU, which makes heap reservation allocate a new key.
            return -1;
        }
        if (domain instanceof MemoryProtectionKeyDomain mpkDomain) {
            return mpkDomain.pkey;
        }
        throw new UnsupportedDomainException();
    }
}
