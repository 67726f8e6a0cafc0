/*
 * Lazily installs the compressed part of the image's machine code the first time a method is
 * resolved through the GOT, then answers every resolution by reading the requested GOT entry.
 * Installation reserves and commits a buffer, decompresses the compressed text section into it,
 * and makes it read/execute. It then links a code info record for the buffer and writes each
 * compressed method's address into the GOT. The shared buffer word is null until all of this is
 * done, and it is checked both before and after taking the mutex, so only one thread ever
 * decompresses.
 */
package com.oracle.svm.enterprise.core.codecompression;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.locks.VMMutex;
import com.oracle.svm.core.os.VirtualMemoryProvider;
import com.oracle.svm.core.pltgot.GOTAccess;
import com.oracle.svm.core.pltgot.MethodAddressResolver;
import com.oracle.svm.guest.staging.c.CGlobalData;
import com.oracle.svm.guest.staging.c.CGlobalDataFactory;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.util.NumUtil;
import com.oracle.svm.shared.util.VMError;

import org.graalvm.nativeimage.c.function.CodePointer;
import org.graalvm.word.LocationIdentity;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.impl.Word;

public class CompressedCodeAddressResolver implements MethodAddressResolver {
    /* Symbol names of the compressed code section in the generated object file. */
    public static final String COMPRESSED_TEXT_SECTION_ADDR_SYMBOL_NAME = "svm_zcode";
    public static final String COMPRESSED_TEXT_SECTION_END_SYMBOL_NAME = "svm_zcode_end";
    public static final String COMPRESSED_TEXT_SECTION_BEGIN_SYMBOL_NAME = "svm_zcode_begin";

    /**
     * Start of the compressed bytes in the image, found by symbol name; it is the decompression
     * source, and its length comes from CodeCompressionSupport.
     */
    private static final CGlobalData<Pointer> COMPRESSED_CODE_SECTION_BEGIN = CGlobalDataFactory.forSymbol(COMPRESSED_TEXT_SECTION_BEGIN_SYMBOL_NAME);

    /**
     * Word-sized global that holds the runtime buffer address once installation has finished; null
     * means the GOT entries for compressed methods are not yet valid.
     */
    private static final CGlobalData<Pointer> RUNTIME_CODE_BUFFER = CGlobalDataFactory.createWord();
    /**
     * Serializes installation so that two threads racing on the first resolution cannot both
     * allocate and decompress.
     */
    private static final VMMutex COMPRESSED_CODE_INSTALLATION_MUTEX = new VMMutex("compressedCodeInstallationMutex");

    @Override
    @Uninterruptible(reason = "Must be fully uninterruptible.")
    public long resolveMethodWithGOTEntry(long gotEntry) {
        /* Compressed code installation happens the first time resolveMethodWithGOTEntry is called. */
        if (RUNTIME_CODE_BUFFER.get().readWordVolatile(0, LocationIdentity.ANY_LOCATION).isNull()) {
            try {
                COMPRESSED_CODE_INSTALLATION_MUTEX.lockNoTransition();
                /* Check again, the buffer could have been initialized by another thread */
                if (RUNTIME_CODE_BUFFER.get().readWordVolatile(0, LocationIdentity.ANY_LOCATION).isNull()) {
                    installCompressedCode();
                }
            } finally {
                // Released in finally because installCompressedCode throws on any allocation,
                // decompression or protection failure, and the mutex must not stay held.
                COMPRESSED_CODE_INSTALLATION_MUTEX.unlock();
            }
        }
        /* At this point, compressed code buffer should be initialized */
        UnsignedWord address = GOTAccess.readFromGOTEntry(NumUtil.safeToInt(gotEntry));

        // For a compressed method this is runtimeCodeBuffer plus the method's relative offset, as
        // written during installation; the entry index must fit in an int or safeToInt fails.
        return address.rawValue();
    }

    /**
     * Caller must hold the installation mutex and must have seen a null buffer word. Each failure
     * path frees the buffer before throwing, so no partial mapping is left behind.
     */
    @Uninterruptible(reason = "Must be fully uninterruptible.")
    private static void installCompressedCode() {
        CodeCompressionSupport support = CodeCompressionSupport.singleton();

        // Size of the fully decompressed code, which may differ from the compressed section size
        // passed to the decompressor below.
        UnsignedWord runtimeCodeBufferSize = Word.unsigned(support.getRuntimeDecompressedCodeBufferSize());

        /*
         * Reserve memory for the runtime decompressed code. It is committed immediately and the
         * protection of the code is changed after decompression.
         */
        VirtualMemoryProvider memoryProvider = VirtualMemoryProvider.get();
        // Reservation is aligned to the page size so that the later protection change covers whole
        // pages.
        Pointer runtimeCodeBuffer = memoryProvider.reserve(runtimeCodeBufferSize, Word.unsigned(SubstrateOptions.getPageSize()), true);

        VMError.guarantee(runtimeCodeBuffer.isNonNull(), "Failed to dynamically allocate memory for the compressed code runtime buffer.");

        /* Commit the reserved memory before doing anything else (access mode 11) */

        if (memoryProvider.commit(runtimeCodeBuffer, runtimeCodeBufferSize, 11)
                        .isNull()) {
            // The reservation succeeded but the commit did not, so the range is released before
            // aborting.
            memoryProvider.free(runtimeCodeBuffer, runtimeCodeBufferSize);
            throw VMError.shouldNotReachHere("Failed to commit memory that was mapped for the compressed code runtime buffer.");
        }

        /* Decompress compressed code */
        int result = CodeDecompressor.singleton().decompress(COMPRESSED_CODE_SECTION_BEGIN.get(), Word.unsigned(support.getCompressedCodeSectionSize()), runtimeCodeBuffer,
                        runtimeCodeBufferSize);
        // The decompressor reports success as 0; any other value aborts installation.
        if (result != 0) {
            memoryProvider.free(runtimeCodeBuffer, runtimeCodeBufferSize);
            throw VMError.shouldNotReachHere("Failed to decompress compressed code into the runtime buffer.");
        }

        /* Change protection of the decompressed code to READ|EXECUTE (access mode 5) */

        result = memoryProvider.protect(runtimeCodeBuffer, runtimeCodeBufferSize, 5);
        if (result != 0) {
            memoryProvider.free(runtimeCodeBuffer, runtimeCodeBufferSize);
            throw VMError.shouldNotReachHere("Failed to change protection to READ|EXECUTE for memory that was mapped for the compressed code runtime buffer.");
        }

        // Code info for the buffer is linked into the image code info list before any GOT entry
        // points into the buffer.
        ImageCompressedCodeInfo.prepareCompressedCodeInfo(runtimeCodeBufferSize, (CodePointer) runtimeCodeBuffer);

        /* Fill decompressed code addresses in the GOT */
        for (int gotEntry = 0; gotEntry < support.gotCompressedMethodRelativeCodeOffset.length; gotEntry++) {
            // Only entries flagged as compressed are rewritten; others keep their existing value.
            // For example, a relative offset of 0x40 yields runtimeCodeBuffer + 0x40.
            if (support.isCompressed(gotEntry)) {
                Pointer methodAddress = runtimeCodeBuffer.add(support.getMethodRelativeOffset(gotEntry));
                GOTAccess.writeToGOTEntry(gotEntry, methodAddress);
            }
        }

        // Published last so that a non-null value implies the GOT is fully written; publishing
        // earlier would let another thread skip the lock and jump through stale entries.
        RUNTIME_CODE_BUFFER.get().writeWordVolatile(0, runtimeCodeBuffer);
    }
}
