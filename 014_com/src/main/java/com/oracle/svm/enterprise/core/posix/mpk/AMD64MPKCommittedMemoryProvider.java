package com.oracle.svm.enterprise.core.posix.mpk;

import com.oracle.svm.core.IsolateArguments;
import com.oracle.svm.core.graal.snippets.CEntryPointSnippets;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.enterprise.core.EnterpriseAddressRangeCommittedMemoryProvider;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonLayeredInstallationKind;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.impl.Word;

/**
 * Reserves each heap with a metadata area placed directly below the heap base, holding the
 * isolate's protection key and a flag saying whether to free it.
 */
@Platforms({Platform.LINUX_AMD64.class})
@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.SingleLayer.class, layeredInstallationKind = SingletonLayeredInstallationKind.InitialLayerOnly.class)
final class AMD64MPKCommittedMemoryProvider extends EnterpriseAddressRangeCommittedMemoryProvider {
    private static LinuxProtectionKeyVirtualMemoryProvider provider;

    /**
     * The additional size of the memory mapping, which we use for metadata.
     *
     * The metadata contains values such as the protection key or a flag that indicates whether the
     * protection key must be freed in case of an error.
     */
    private static final UnsignedWord METADATA_SIZE = Word.unsigned(4 * 1024);

    /**
     * The offset of the flag that indicates whether the protection key must be freed after an error
     * or at tear-down when this isolate stops.
     */
    private static final int METADATA_FREE_KEY_ON_TEARDOWN_FLAG_OFFSET = -Long.BYTES - Integer.BYTES;

    @Platforms(Platform.HOSTED_ONLY.class)
    AMD64MPKCommittedMemoryProvider(LinuxProtectionKeyVirtualMemoryProvider memoryProvider) {
        setMemoryProvider(memoryProvider);
    }

    private static void setMemoryProvider(LinuxProtectionKeyVirtualMemoryProvider memoryProvider) {
        provider = memoryProvider;
    }

    @Override
    @Uninterruptible(reason = "Still being initialized.")
    protected int reserveHeapMemory(UnsignedWord reservedHeap, UnsignedWord alignment, IsolateArguments arguments, WordPointer beginOut) {
        // Retrieve the protection key. Create one if the flag was set.
        int pkey = arguments.getProtectionKey();
        // Caller-provided keys are owned by the caller and stay allocated; only keys allocated
        // here are freed.
        byte freeKeyOnTeardownFlag = 0;
        if (pkey == LinuxProtectionKeyVirtualMemoryProvider.AUTO_ALLOCATE_PKU) {
            pkey = provider.createKey();
            if (pkey == -1) {
                // 9 is the error code returned for a missing or invalid protection key.
                return 9;
            }
            freeKeyOnTeardownFlag = 1;
        } else if (pkey < 0) {
            return 9;
        }

        // Reserve at least one alignment unit for the metadata.
        UnsignedWord reservedMetadata;
        // Example: with 64 KiB alignment, 64 KiB is reserved in front, so the heap begin stays
        // aligned; only its last 4 KiB is kept as metadata.
        if (alignment.aboveOrEqual(METADATA_SIZE)) {
            reservedMetadata = alignment;
        } else {
            reservedMetadata = METADATA_SIZE;
        }

        // Reserve memory for the heap and the metadata.
        Pointer begin = provider.reserve(reservedHeap.add(reservedMetadata), alignment, false);
        if (begin.isNull()) {
            return 801;
        }

        // Commit the metadata (read and write access) so we can write to it.
        Pointer metadataBegin = begin.add(reservedMetadata.subtract(METADATA_SIZE));
        // The metadata is committed without the key (3 means read and write), so it stays
        // reachable whatever the key register allows.
        if (provider.commitWithoutPkey(metadataBegin, METADATA_SIZE, 3).isNull()) {
            provider.free(begin, reservedHeap.add(reservedMetadata));
            return 801;
        }
        // Returns the unused lower part of the prefix, leaving only METADATA_SIZE mapped below the
        // heap.
        provider.free(begin, reservedMetadata.subtract(METADATA_SIZE));

        // Determine the actual heap begin.
        Pointer heapBegin = begin.add(reservedMetadata);
        // The heap base must be set before the key and flag are written, because both addresses
        // are computed from it.
        CEntryPointSnippets.earlyInitHeapBase(heapBegin);

        // Initialize the metadata.
        provider.setIsolateKey(pkey);
        freeKeyOnTeardownFlagAddress().writeByte(0, freeKeyOnTeardownFlag);

        beginOut.write(heapBegin);
        return 0;
    }

    /**
     * Returns the address of the metadata that indicates whether the protection key must be freed
     * on tear-down or after an error during initialization.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static Pointer freeKeyOnTeardownFlagAddress() {
        return KnownIntrinsics.heapBase().add(METADATA_FREE_KEY_ON_TEARDOWN_FLAG_OFFSET);
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    protected void freeOnInitializeError(Pointer heapBegin, UnsignedWord heapReserved) {
        // If requested, free the protection key.
        byte freeKeyOnTeardown = freeKeyOnTeardownFlagAddress().readByte(0);
        // Freed only when this isolate allocated the key; the key is read from the metadata, so it
        // must still be mapped at this point.
        if (freeKeyOnTeardown == 1) {
            // Release the protection key.
            provider.freeIsolateKey();
        }

        // Free the heap including the metadata.
        super.freeOnInitializeError(heapBegin.subtract(METADATA_SIZE), heapReserved.add(METADATA_SIZE));
    }

    @Override
    @Uninterruptible(reason = "Tear-down in progress.")
    protected int unmapAddressSpace(PointerBase heapBase) {
        // If requested, free the protection key.
        byte freeKeyOnTeardown = freeKeyOnTeardownFlagAddress().readByte(0);
        if (freeKeyOnTeardown == 1) {
            provider.freeIsolateKey();
        }

        // Free the address space including the metadata.
        Pointer heapBasePointer = ((Pointer) heapBase).subtract(METADATA_SIZE);
        if (provider.free(heapBasePointer, reservedAddressSpaceSize.add(METADATA_SIZE)) != 0) {
            // 19 is the error code returned when unmapping fails.
            return 19;
        }
        return 0;
    }
}
