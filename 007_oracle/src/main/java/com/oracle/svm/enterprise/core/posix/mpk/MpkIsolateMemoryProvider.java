/*
 * Reserves each isolate's address range with one extra committed page just below the heap base,
 * which holds per-isolate bookkeeping: the protection key slot (written by
 * MpkVirtualMemoryProvider at offset -8) and a byte at offset -12 recording whether this isolate
 * allocated its own key. reserveAddressRange picks or allocates the key, reserves the range,
 * commits that page, sets the heap base and then writes both values. The release paths read the
 * flag and free the key before unmapping that page together with the range. All work goes through
 * the static provider installed at build time.
 */
package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.Isolates;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.c.function.CEntryPointCreateIsolateParameters;
import com.oracle.svm.core.graal.snippets.CEntryPointSnippets;
import com.oracle.svm.enterprise.core.EnterpriseAddressRangeCommittedMemoryProvider;

import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

/**
 * Creates isolates using protection keys.
 */
@Platforms(Platform.LINUX_AMD64.class)
final class MpkIsolateMemoryProvider extends EnterpriseAddressRangeCommittedMemoryProvider {
    /**
     * Shared by every isolate; it is set at image build time through the constructor and used at
     * run time by all the reservation and release paths.
     */
    private static MpkVirtualMemoryProvider pkeyProvider;
    private static final UnsignedWord pageSize = WordFactory.unsigned(4096);
    /**
     * Byte below the heap base, inside the committed page, that marks whether this isolate
     * allocated its own key; it sits below the 4-byte key slot at -8, so the two never overlap.
     */
    private static final int flagOffset = -12;
    /**
     * A requested key of -1 asks for a fresh key, and pkey_alloc also returns -1 when no key can
     * be allocated.
     */
    private static final int noKey = -1;

    @Platforms({Platform.HOSTED_ONLY.class})
    MpkIsolateMemoryProvider(MpkVirtualMemoryProvider provider) {
        setProvider(provider);
    }

    private static void setProvider(MpkVirtualMemoryProvider provider) {
        pkeyProvider = provider;
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.")
    protected Pointer reserveAddressRange(UnsignedWord extra, UnsignedWord size, CEntryPointCreateIsolateParameters parameters) {
        // Without parameters of version 3 or later the key stays 0, which the virtual memory
        // provider treats as no isolate-specific key.
        int pkey = 0;
        boolean doFreeKey = false;
        if (parameters.isNonNull() && parameters.version() >= 3) {
            if (parameters.protectionKey() == noKey) {
                pkey = pkeyProvider.allocateProtectionKey();
                if (pkey == noKey) {
                    return WordFactory.nullPointer();
                }
                doFreeKey = true;
            } else {
                pkey = parameters.protectionKey();
                if (pkey < 0) {
                    return WordFactory.nullPointer();
                }
            }
        }

        UnsignedWord guardPageSize = WordFactory.zero();
        // Example: size 8192 gives reservation 8192, so the page at offset 4096 is committed, the
        // first 4096 bytes are released, and the heap base is reserved+8192; the committed page
        // ends exactly at the heap base. A size below 4096 is raised to one page.
        UnsignedWord reservation = size.aboveOrEqual(pageSize) ? size : pageSize;
        Pointer reservedMemory = pkeyProvider.reserve(extra.add(reservation), size);
        if (reservedMemory.isNull()) {
            return WordFactory.nullPointer();
        }
        Pointer accessibleMemory = reservedMemory.add(reservation.subtract(pageSize));
        // commitDirect skips protect, which would otherwise read the key slot through a heap base
        // that is not set yet; if the commit fails, the whole reservation is freed.
        if (pkeyProvider.commitDirect(accessibleMemory, pageSize, 3).isNull()) {
            pkeyProvider.free(reservedMemory, extra.add(reservation));
            return WordFactory.nullPointer();
        }
        /* Release the reserved range in front of the committed page. */
        pkeyProvider.free(reservedMemory, reservation.subtract(pageSize));

        Pointer heapBase = reservedMemory.add(reservation);
        // The heap base must be set before the next two writes, because both locate their slots
        // from the current isolate's heap base.
        CEntryPointSnippets.setHeapBase(heapBase);
        pkeyProvider.setProtectionKey(pkey);
        flagPointer().writeByte(0, doFreeKey ? (byte) 1 : 0);
        return heapBase;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.")
    private static Pointer flagPointer() {
        return ((Pointer) Isolates.getHeapBase(CurrentIsolate.getIsolate())).add(flagOffset);
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.")
    protected void releaseAddressRange(Pointer start, UnsignedWord size) {
        // The flag is read and the key freed before the release, because both the flag and the key
        // slot live in the page that is unmapped here.
        boolean doFreeKey = flagPointer().readByte(0) == 1;
        if (doFreeKey) {
            pkeyProvider.freeProtectionKey();
        }
        /* The range starts one page before the heap base. */
        super.releaseAddressRange(start.subtract(pageSize), size.add(pageSize));
    }

    @Override
    @Uninterruptible(reason = "Tear-down in progress.")
    protected int freeReservedMemory(PointerBase reservationStart) {
        boolean doFreeKey = flagPointer().readByte(0) == 1;
        if (doFreeKey) {
            pkeyProvider.freeProtectionKey();
        }
        Pointer start = ((Pointer) reservationStart).subtract(pageSize);
        if (pkeyProvider.free(start, getReservedSize().add(pageSize)) != 0) {
            // A failed unmap is reported as a nonzero error code; 0 means success.
            return 19;
        }
        return 0;
    }
}
