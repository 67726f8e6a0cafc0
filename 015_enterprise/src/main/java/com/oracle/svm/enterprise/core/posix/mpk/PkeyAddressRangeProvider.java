/*
 * Reserves an isolate's heap address range and places one committed page just below the heap base.
 * That page holds the isolate's protection key and a flag saying whether this isolate allocated
 * the key. reserveAddressSpace picks or allocates the key, reserves header plus heap, keeps only
 * the last header page, and records key and flag through the shared ProtectionKeyMemoryProvider.
 * freeMemory and releaseAddressSpace widen their ranges by that page, and they free the key only
 * when the flag is set.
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
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

@Platforms(Platform.LINUX_AMD64.class)
final class PkeyAddressRangeProvider extends EnterpriseAddressRangeCommittedMemoryProvider {
    private static ProtectionKeyMemoryProvider memoryProvider;
    private static final UnsignedWord PAGE_SIZE = WordFactory.unsigned(4096);
    /**
     * The flag byte sits at heap base minus 12, inside the key page and clear of the int that the
     * memory provider keeps at heap base minus 8.
     */
    private static final int PKEY_FLAG_OFFSET = -12;

    @Platforms(Platform.HOSTED_ONLY.class)
    PkeyAddressRangeProvider(ProtectionKeyMemoryProvider memoryProvider) {
        setMemoryProvider(memoryProvider);
    }

    private static void setMemoryProvider(ProtectionKeyMemoryProvider provider) {
        memoryProvider = provider;
    }

    @Override
    @Uninterruptible(reason = "Still being initialized.")
    protected int reserveAddressSpace(UnsignedWord size, UnsignedWord alignment, CEntryPointCreateIsolateParameters parameters, WordPointer startPointer) {
        // Without parameters of version 3 or later, the key stays 0, which the memory provider
        // treats as no key and handles with plain mprotect.
        int requestedKey = 0;
        boolean allocatedKey = false;
        if (parameters.isNonNull() && parameters.version() >= 3) {
            switch (parameters.protectionKey()) {
                // NO_PROTECTION_KEY (-1, which asProtectionKey returns for NEW_DOMAIN) asks for a
                // fresh key; if pkey_alloc is missing or fails, creation stops with 9.
                case ProtectionKeyMemoryProvider.NO_PROTECTION_KEY:
                    requestedKey = memoryProvider.allocateProtectionKey();
                    if (requestedKey == ProtectionKeyMemoryProvider.NO_PROTECTION_KEY) {
                        return 9;
                    }
                    allocatedKey = true;
                    break;
                default:
                    requestedKey = parameters.protectionKey();
                    // -1 was handled by the case above, so any other negative key is rejected
                    // here.
                    if (requestedKey < 0) {
                        return 9;
                    }
                    break;
            }
        }

        UnsignedWord offset = WordFactory.zero();
        // The header is at least a page and at least the alignment, so start = base + headerSize
        // keeps the alignment of base. With a 2 MiB alignment, headerSize is 0x200000, the key
        // page sits at base + 0x1FF000, and the first 0x1FF000 bytes are freed.
        UnsignedWord headerSize = alignment.aboveOrEqual(PAGE_SIZE) ? alignment : PAGE_SIZE;
        Pointer base = memoryProvider.reserve(size.add(headerSize), alignment, false);
        if (base.isNull()) {
            return 801;
        }

        /* The page right below the heap base holds the protection key and the allocation flag. */
        Pointer keyPage = base.add(headerSize.subtract(PAGE_SIZE));
        // The key page is committed with access 3 (PROT_READ_BIT | PROT_WRITE_BIT) and without the
        // isolate's key; on failure, the whole reservation is released.
        if (memoryProvider.commitWithoutProtection(keyPage, PAGE_SIZE, 3).isNull()) {
            memoryProvider.free(base, size.add(headerSize));
            return 801;
        }
        // Only the header part below the key page is returned, and that part is zero bytes when
        // the alignment is at most a page.
        memoryProvider.free(base, headerSize.subtract(PAGE_SIZE));
        offset = offset.add(headerSize);

        Pointer start = base.add(offset);
        // The heap base must be set first, since setProtectionKey and getPkeyFlagPointer both
        // locate the key page from the current isolate's heap base.
        CEntryPointSnippets.setHeapBase(start);
        memoryProvider.setProtectionKey(requestedKey);
        // Flag 1 marks a key this isolate allocated, so teardown frees it; keys passed in by the
        // caller stay allocated.
        getPkeyFlagPointer().writeByte(0, allocatedKey ? (byte) (1) : (byte) 0);
        startPointer.write(start);
        return 0;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static Pointer getPkeyFlagPointer() {
        return ((Pointer) Isolates.getHeapBase(CurrentIsolate.getIsolate())).add(PKEY_FLAG_OFFSET);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    protected void freeMemory(Pointer address, UnsignedWord size) {
        // The flag is read before super.freeMemory unmaps the key page that holds it.
        if (getPkeyFlagPointer().readByte(0) == 1) {
            memoryProvider.freeProtectionKey();
        }
        // Address and size are widened downward by one page, so the key page is freed along with
        // the range.
        super.freeMemory(address.subtract(PAGE_SIZE), size.add(PAGE_SIZE));
    }

    @Override
    @Uninterruptible(reason = "Tear-down in progress.")
    protected int releaseAddressSpace(PointerBase start) {
        if (getPkeyFlagPointer().readByte(0) == 1) {
            memoryProvider.freeProtectionKey();
        }
        Pointer keyPage = ((Pointer) start).subtract(PAGE_SIZE);
        // The key page and the reserved size are unmapped in one call, and a nonzero result from
        // free yields 19.
        if (memoryProvider.free(keyPage, getReservedSize().add(PAGE_SIZE)) != 0) {
            return 19;
        }
        return 0;
    }
}
