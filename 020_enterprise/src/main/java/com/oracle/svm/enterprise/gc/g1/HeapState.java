/*
 * Encodes and decodes object headers whose hub is stored as an offset from the heap base. With
 * compressed references, the offset is shifted left so its significant bits sit above a five-bit
 * reserved area: a lowest bit plus four age bits. Without them, the offset is stored unshifted and
 * nothing is reserved. The TLAB, unmanaged and image-heap encoders produce the same layout, and
 * extractPotentialDynamicHubFromHeader reverses it. The identity-hash-from-address methods only
 * carry failing static assertions, because headers here are expected to always hold a hash field.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.AlwaysInline;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.heap.ObjectHeader;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.core.util.UnsignedUtils;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.EnterpriseCoreOptions;

import jdk.graal.compiler.api.directives.GraalDirectives;
import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.replacements.ReplacementsUtil;
import jdk.graal.compiler.word.Word;
import jdk.vm.ci.code.CodeUtil;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

public class HeapState extends ObjectHeader {
    /**
     * log2 of the object alignment in bytes, so 8-byte alignment gives 3.
     */
    private final int alignmentShift;
    private final int headerShift;
    /**
     * Because hub offsets are multiples of the alignment, their low alignmentShift bits are
     * already zero, so shifting by headerShift - alignmentShift lands the significant bits at
     * headerShift. For example, with 8-byte alignment hubShift = 5 - 3 = 2, and offset 0x40
     * encodes as 0x100.
     */
    private final int hubShift;
    private final int reservedBitsMask;

    @Platforms(Platform.HOSTED_ONLY.class)
    public HeapState() {
        assert ReferenceAccess.singleton().haveCompressedReferences() : "G1 requires compressed references";
        alignmentShift = CodeUtil.log2(ConfigurationValues.getObjectLayout().getAlignment());
        if (EnterpriseCoreOptions.useCompressedReferences()) {
            headerShift = 5;
            hubShift = headerShift - alignmentShift;
            UnsignedWord lowestBit = WordFactory.unsigned(0b01);
            UnsignedWord ageBits = WordFactory.unsigned(0b11110);
            // 0b01 | 0b11110 = 0b11111 = 31, and safeToInt fails if the value does not fit an int.
            reservedBitsMask = NumUtil.safeToInt(lowestBit.or(ageBits).rawValue());
            // Keeps the reserved mask in step with the age-bit count declared by G1HeaderLayout,
            // which is four bits here.
            assert G1HeaderLayout.getAgeBitCount() == Long.bitCount(ageBits.rawValue()) : ageBits.rawValue();
        } else {
            headerShift = 0;
            hubShift = 0;
            reservedBitsMask = 0;
        }
    }

    @Fold
    public static HeapState get() {
        // The cast fails if the registered object header is not a HeapState.
        return (HeapState) GcRuntime.get().getObjectHeader();
    }

    @Override
    public int getReservedBitsMask() {
        return reservedBitsMask;
    }

    @Override
    public Word encodeAsTLABObjectHeader(DynamicHub hub) {
        /* Delegate to the standard encoding logic. */
        return encodeHub(hub);
    }

    /* Encodes the hub as its offset from the heap base, shifted into the header position. */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private Word encodeHub(DynamicHub hub) {
        // Subtracting the heap base turns the hub's absolute address into the base-relative offset
        // the header stores.
        Word hubAddressBits = Word.objectToUntrackedPointer(hub).subtract((UnsignedWord) KnownIntrinsics.heapBase());
        checkHeaderAssertion(isHubInRange(hubAddressBits), "must be in hub-specific address space");
        Word encodedHub = hubAddressBits.shiftLeft(hubShift);
        // A nonzero result means the shifted offset would overlap the lowest bit or the age bits.
        checkHeaderAssertion(encodedHub.and(reservedBitsMask).isNull(), "all reserved bits must be zero");
        return encodedHub;
    }

    @Override
    public long encodeAsImageHeapObjectHeader(ImageHeapObject obj, long hub) {
        // Same layout as encodeHub, except the hub arrives as a numeric offset and the checks are
        // plain Java asserts.
        assert isHubInRange(WordFactory.unsigned(hub)) : hub;
        long objHeader = hub << hubShift;
        assert (objHeader & reservedBitsMask) == 0 : "all reserved bits must be zero";
        return objHeader;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    public Pointer extractPotentialDynamicHubFromHeader(Word header) {
        if (EnterpriseCoreOptions.useCompressedReferences()) {
            // Drops the reserved bits and then restores the alignment zeros. For example, header
            // 0x11F with alignmentShift 3 gives 0x11F >>> 5 = 8, then 8 << 3 = 0x40, which is
            // added to the heap base.
            UnsignedWord hubBits = header.unsignedShiftRight(headerShift);
            UnsignedWord alignedOffset = hubBits.shiftLeft(alignmentShift);
            return ((Pointer) KnownIntrinsics.heapBase()).add(alignedOffset);
        } else {
            assert headerShift == 0;
            // Uncompressed headers hold the raw offset, so adding the base alone recovers the
            // address.
            return header.add((UnsignedWord) KnownIntrinsics.heapBase());
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    public Word encodeAsUnmanagedObjectHeader(DynamicHub hub) {
        return encodeHub(hub);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @AlwaysInline("Methods that write to INIT_LOCATION must be inlined into a caller that emits an ALLOCATION_INIT barrier.")
    @Override
    protected void initializeObjectHeader(Pointer memory, Word hub, boolean firstGeneration, MemWriter memWriter) {
        memWriter.writeWord(memory, getHubOffset(), hub);
        if (EnterpriseCoreOptions.useCompressedReferences()) {
            // With 4-byte references, getMarkWordOffset places the mark word right after the hub,
            // and the word-sized hub write also covers it. The upper half of hub must therefore be
            // zero for the mark word to start cleared.
            checkHeaderAssertion(hub.and((Word) WordFactory.unsigned(0xFFFFFFFF00000000L)).isNull(), "the whole 32-bit mark word must be 0");
        } else {
            // Here the mark word is not covered by the hub write, so it must be zeroed explicitly.
            memWriter.writeWord(memory, getMarkWordOffset(), (Word) WordFactory.zero());
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    public boolean hasOptionalIdentityHashField(Word header) {
        // Inside an intrinsic, the static assertion rejects any path that reaches this method.
        // Outside one, reaching it is a runtime error.
        if (GraalDirectives.inIntrinsic()) {
            ReplacementsUtil.staticAssert(false, "all objects have the identity hash code field in the object header");
            return false;
        }
        throw VMError.shouldNotReachHereAtRuntime();
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    @Override
    public boolean hasIdentityHashFromAddress(Word header) {
        ReplacementsUtil.staticAssert(false, "all objects have the identity hash code field in the object header");
        return false;
    }

    @Uninterruptible(reason = "Prevent a GC interfering with the object's identity hash state.", callerMustBe = true)
    @Override
    public void setIdentityHashFromAddress(Pointer orWriteHeader, Word objectHeader) {
        ReplacementsUtil.staticAssert(false, "identity hash codes are never computed from addresses");
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static void checkHeaderAssertion(boolean condition, String message) {
        // In intrinsics the check becomes a dynamic assertion. Elsewhere it is a Java assert,
        // active only when assertions are enabled.
        if (GraalDirectives.inIntrinsic()) {
            ReplacementsUtil.dynamicAssert(condition, message);
        } else {
            assert condition : message;
        }
    }

    @Fold
    static int getMarkWordOffset() {
        // The mark word follows the hub reference, so a hub offset of 0 with 4-byte references
        // puts it at 4.
        return getHubOffset() + getReferenceSize();
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private boolean isHubInRange(UnsignedWord offset) {
        // The bound is strict, so an offset equal to the maximum is rejected.
        return getMaxHubAddress().aboveThan(offset);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private UnsignedWord getMaxHubAddress() {
        // Uncompressed headers store the offset unshifted, so any offset fits.
        if (!EnterpriseCoreOptions.useCompressedReferences() && hubShift == 0) {
            return UnsignedUtils.MAX_VALUE;
        }
        int repBytes = ConfigurationValues.getObjectLayout().getReferenceSize();
        // The subtraction binds before the shift. With 4-byte references and hubShift 2 this is 1L
        // << 30, so offsets must stay below 1 GiB for the shifted form to fit 32 bits.
        return WordFactory.unsigned(1L << 8 * repBytes - this.hubShift);
    }
}
