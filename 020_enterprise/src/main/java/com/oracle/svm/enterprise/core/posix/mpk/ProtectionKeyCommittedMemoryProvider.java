package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.IsolateArguments;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.graal.snippets.CEntryPointSnippets;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.enterprise.core.EnterpriseAddressRangeCommittedMemoryProvider;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

/** CommittedMemoryProvider implementation that uses pkey_alloc/pkey_mprotect. */
@Platforms(Platform.LINUX_AMD64.class)
final class ProtectionKeyCommittedMemoryProvider extends EnterpriseAddressRangeCommittedMemoryProvider {

    /**
     * Set only by the build-time constructor, so every isolate in the image shares this one
     * provider.
     */
    private static PosixProtectionKeyMemoryProvider provider;

    private static final UnsignedWord pageSize = WordFactory.unsigned(4096);
    /**
     * The ownership flag byte sits at heap base - 12, in the page below the heap, clear of the key
     * int at heap base - 8 to - 5.
     */
    private static final int flagOffset = -12;

    @Platforms(Platform.HOSTED_ONLY.class)
    ProtectionKeyCommittedMemoryProvider(PosixProtectionKeyMemoryProvider provider) {
        setProvider(provider);
    }

    private static void setProvider(PosixProtectionKeyMemoryProvider provider) {
        ProtectionKeyCommittedMemoryProvider.provider = provider;
    }

    @Override
    @Uninterruptible(reason = "Still being initialized.")
    protected int reserveHeap(UnsignedWord size, UnsignedWord alignment, IsolateArguments arguments, WordPointer resultPointer) {
        boolean allocatedByIsolate;
        // -1 asks for a new key, 0 means no key, and any other non-negative value is an existing
        // key the caller owns.
        int key = arguments.getProtectionKey();
        // -1 requests a new protection key for this isolate.
        if (key == -1) {
            key = provider.allocateKey();
            if (key == PosixProtectionKeyMemoryProvider.invalidKey) {
                // Fails before anything is reserved, so there is nothing to undo here.
                return 9;
            }
            allocatedByIsolate = true;
        } else if (key < 0) {
            return 9;
        } else {
            allocatedByIsolate = false;
        }

        // Use at least page alignment.
        UnsignedWord effectiveAlignment = alignment.aboveOrEqual(pageSize) ? alignment : pageSize;

        // Reserve space for the heap plus the alignment padding in front of it.
        Pointer base = provider.reserve(size.add(effectiveAlignment), alignment, false);
        if (base.isNull()) {
            return 801;
        }

        // Commit the page directly below the heap base, which holds
        // the protection key and the flag (access: read | write).
        Pointer flag = base.add(effectiveAlignment.subtract(pageSize));
        // commitRaw skips the key-based protect(), which reads the key through the heap base. The
        // heap base is not set yet at this point.
        if (provider.commitRaw(flag, pageSize, 3).isNull()) {
            // Release the whole reservation.
            provider.free(base, size.add(effectiveAlignment));
            return 801;
        }

        // Release the unused padding, then set the heap base and protection key.
        provider.free(base, effectiveAlignment.subtract(pageSize));
        // When alignment is at most one page, the padding is empty and the metadata page is the
        // first reserved page.
        base = base.add(effectiveAlignment);
        // Must come before setKey and getFlagPointer, since both compute their addresses from the
        // heap base.
        CEntryPointSnippets.setHeapBase(base);
        provider.setKey(key);
        // Records whether this isolate owns the key, so that release frees only keys allocated
        // here and never one passed in by the caller.
        getFlagPointer().writeByte(0, allocatedByIsolate ? ((byte) 1) : ((byte) 0));
        resultPointer.write(base);
        return 0;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static Pointer getFlagPointer() {
        return KnownIntrinsics.heapBase().add(flagOffset);
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void releaseHeap(Pointer start, UnsignedWord size) {
        // If an isolate allocates its own protection
        // key, we need to free it on release.
        byte flag = getFlagPointer().readByte(0);
        // The flag and key are read before the memory that holds them is released.
        if (flag == 1) {
            provider.releaseKey();
        }
        // Widened by one page so the metadata page below the heap is freed with it.
        super.releaseHeap(start.subtract(pageSize), size.add(pageSize));
    }

    @Override
    @Uninterruptible(reason = "Tear-down in progress.")
    protected int tearDownHeap(PointerBase start) {
        // If an isolate allocates its own protection
        // key, we need to free it on release.
        byte flag = getFlagPointer().readByte(0);
        if (flag == 1) {
            provider.releaseKey();
        }

        // Include the flag/page before the pointer.
        start = ((Pointer) start).subtract(pageSize);
        int ret = provider.free(((Pointer) start), getReservedAddressSpaceSize().add(pageSize));
        return ret == 0 ? 0 : 19;
    }

}
