/*
 * Reserves heap address space with one extra committed page directly below the heap base. That
 * page holds the isolate's protection key and a flag byte that records whether the key was
 * allocated during this reservation. The key either comes from the isolate arguments or is
 * allocated through the shared ProtectionKeyMemoryProvider. It is written only after the heap base
 * register is set, because both storage addresses are computed from KnownIntrinsics.heapBase().
 * Both teardown paths read the flag to decide whether to release the key, and they extend the
 * freed range one page downward to cover the key page.
 */
package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.IsolateArguments;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.function.CEntryPointErrors;
import com.oracle.svm.core.graal.snippets.CEntryPointSnippets;
import com.oracle.svm.core.os.VirtualMemoryProvider.Access;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.enterprise.core.EnterpriseAddressRangeCommittedMemoryProvider;

import jdk.graal.compiler.word.Word;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;

@Platforms(Platform.LINUX_AMD64.class)
final class ProtectedHeapMemoryProvider extends EnterpriseAddressRangeCommittedMemoryProvider {

    /**
     * Set once at image build time by the constructor and shared by every caller, so the runtime
     * methods reach the key functions through this static field.
     */
    private static ProtectionKeyMemoryProvider provider;
    private static final UnsignedWord pageSize = Word.unsigned(4096);
    /**
     * Places the flag byte 12 bytes below the heap base, clear of the int key stored at heapBase-8
     * by ProtectionKeyMemoryProvider; both lie in the page committed below the heap base.
     */
    private static final int heapBaseOffset = -3 * Integer.BYTES;

    @Platforms(Platform.HOSTED_ONLY.class)
    ProtectedHeapMemoryProvider(ProtectionKeyMemoryProvider provider) {
        setProvider(provider);
    }

    private static void setProvider(ProtectionKeyMemoryProvider provider) {
        ProtectedHeapMemoryProvider.provider = provider;
    }

    @Override
    @Uninterruptible(reason = "Still being initialized.")
    protected int reserveHeapMemory(UnsignedWord reservedSize, UnsignedWord alignment, IsolateArguments isolateArguments, WordPointer heapBasePointer) {
        // The argument value decides the key: invalidKey (-1) asks for a fresh key from
        // pkey_alloc, any other negative value is rejected, and 0 or a positive key is used as
        // given.
        int protectionKey = isolateArguments.getProtectionKey();
        boolean keyAllocated = false;
        if (protectionKey == ProtectionKeyMemoryProvider.invalidKey) {
            protectionKey = provider.allocateKey();
            if (protectionKey == ProtectionKeyMemoryProvider.invalidKey) {
                return 9;
            }
            keyAllocated = true;
        } else if (protectionKey < 0) {
            return 9;
        }

        /*
         * Reserve the requested size plus a prefix whose last page lies directly below the heap
         * base and holds the protection key data.
         */
        UnsignedWord zeroWord = Word.zero();
        // The prefix is at least one page, so the heap base stays aligned: with 2 MiB alignment
        // the prefix is 2 MiB, the heap starts at reservedBase+2 MiB and the key page at
        // reservedBase+2 MiB-4096; with 1 KiB alignment the prefix is 4096 and the key page is
        // reservedBase itself.
        UnsignedWord prefix = alignment.aboveOrEqual(pageSize) ? alignment : pageSize;
        Pointer reservedBase = provider.reserve(reservedSize.add(prefix), alignment, false);
        if (reservedBase.isNull()) {
            return 801;
        }

        /* Commit the page directly below the heap base as readable and writable. */
        UnsignedWord commitSize = pageSize;
        Pointer commitStart = reservedBase.add(prefix.subtract(pageSize));

        /*
         * Committed without a protection key because the key storage below the heap base is not
         * set up yet.
         */
        Pointer heapBase = provider.commitUnprotected(commitStart, commitSize, Access.READ | Access.WRITE).isNull() ? (Pointer) Word.nullPointer() : (Pointer) reservedBase.add(prefix);

        // A failed commit releases the whole reservation, prefix included; an allocated key is not
        // released on this path.
        if (heapBase.isNull()) {
            provider.free(reservedBase, reservedSize.add(prefix));
            return 801;
        }

        /* We give back the unused memory at the beginning of the reservedBase. */
        provider.free(reservedBase, prefix.subtract(pageSize));

        // Must precede storeKey and the flag write below, since both resolve their addresses
        // relative to the heap base register set here.
        CEntryPointSnippets.earlyInitHeapBase(heapBase);

        /* Store the protection key and whether it was allocated here. */
        provider.storeKey(protectionKey);
        // Writing 1 here is what later makes the teardown paths call releaseKey; a key passed in
        // through the isolate arguments is left for its owner.
        heapBaseKeyPointer().writeByte(0, keyAllocated ? (byte) 1 : (byte) 0);

        // Hands the heap base, not reservedBase, back to the caller, so later address-space sizes
        // and starts refer to the heap alone.
        heapBasePointer.write(heapBase);
        return CEntryPointErrors.NO_ERROR;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static Pointer heapBaseKeyPointer() {
        return KnownIntrinsics.heapBase().add(heapBaseOffset);
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void freeOnInitializeError(Pointer reservedAddressSpace, UnsignedWord size) {
        // The flag and key are read through the heap base before any memory is freed, so this path
        // requires that the heap base was already initialized.
        if (heapBaseKeyPointer().readByte(0) == 1) {
            provider.releaseKey();
        }
        // Moves the start down one page and grows the size by one page so that the key page is
        // freed together with the heap.
        super.freeOnInitializeError(reservedAddressSpace.subtract(pageSize), size.add(pageSize));
    }

    @Override
    @Uninterruptible(reason = "Tear-down in progress.")
    protected int unmapAddressSpace(PointerBase addressSpaceStart) {
        // The key must be released before the unmap below, since releaseKey reads it from the page
        // that the unmap removes.
        if (heapBaseKeyPointer().readByte(0) == 1) {
            provider.releaseKey();
        }
        /* Also unmap the page below the heap base. */
        Pointer unmapStart = ((Pointer) addressSpaceStart).subtract(pageSize);
        // Only the key page remains below the heap base, because the rest of the prefix was freed
        // during reservation, so one page plus the reserved space is unmapped; a nonzero result
        // from free becomes error code 19.
        if (provider.free(unmapStart, reservedSpaceSize.add(pageSize)) != 0) {
            return 19;
        }
        return CEntryPointErrors.NO_ERROR;
    }
}
