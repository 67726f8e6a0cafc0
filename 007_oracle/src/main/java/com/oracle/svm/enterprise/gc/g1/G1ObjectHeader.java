/*
 * Packs and unpacks the hub word that starts each object. A hub's address is turned into an offset
 * from the heap base and shifted left by headerShift, which leaves the reserved lock and hash-code
 * bits in the low part free. Decoding turns this around, either by uncompressing a reference or by
 * adding the heap base back. New TLAB, unmanaged and image-heap objects all share this encoding,
 * and the constructor fixes every shift and mask at build time.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.config.ObjectLayout;
import com.oracle.svm.core.heap.ObjectHeader;
import com.oracle.svm.core.heap.ReferenceAccess;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.image.ImageHeapObject;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.core.util.UnsignedUtils;
import com.oracle.svm.enterprise.core.DebugOptions;

import jdk.vm.ci.code.CodeUtil;

import jdk.graal.compiler.api.directives.GraalDirectives;
import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.core.common.NumUtil;
import jdk.graal.compiler.replacements.ReplacementsUtil;
import jdk.graal.compiler.word.Word;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

public class G1ObjectHeader extends ObjectHeader {
    /**
     * Number of bits that a stored header sits to the left of a plain compressed reference;
     * decoding shifts right by this amount.
     */
    private final int compressedHeaderShift;
    private final int alignmentShift;
    /**
     * Net left shift applied to a heap-base-relative hub offset. With 8-byte alignment,
     * alignmentShift is 3, so this is 5 - 3 = 2.
     */
    private final int headerShift;
    private final UnsignedWord lockBit;
    private final UnsignedWord hashCodeBits;
    /**
     * Union of lockBit and hashCodeBits as an int. Encoded hubs must leave all of these bits
     * clear.
     */
    private final int reservedBitsMask;

    @Platforms(Platform.HOSTED_ONLY.class)
    public G1ObjectHeader(ObjectLayout objectLayout) {
        if (DebugOptions.useCompressedReferences()) {
            compressedHeaderShift = 5;
            alignmentShift = CodeUtil.log2(objectLayout.getAlignment());
            headerShift = compressedHeaderShift - alignmentShift;

            lockBit = WordFactory.unsigned(1);
            hashCodeBits = WordFactory.unsigned(30);

            reservedBitsMask = NumUtil.safeToInt(lockBit.or(hashCodeBits).rawValue());

            // The reserved hash-code bits must be as many as the age bits of the G1 header layout.
            assert G1HeaderLayout.getAgeBitCount() == Long.bitCount(hashCodeBits.rawValue());
        } else {
            compressedHeaderShift = 0;
            alignmentShift = 0;
            headerShift = 0;

            lockBit = WordFactory.unsigned(0);
            hashCodeBits = WordFactory.unsigned(0);
            reservedBitsMask = 0;
        }
    }

    /**
     * Folded at build time into the single instance kept by the allocation state.
     */
    @Fold
    public static G1ObjectHeader get() {
        return AllocationState.get().getObjectHeaderImpl();
    }

    @Override
    public int getReservedBitsMask() {
        return reservedBitsMask;
    }

    public Word encodeAsTLABObjectHeader(DynamicHub hub) {
        return encodeHub(hub);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private Word encodeHub(DynamicHub hub) {
        // Headers hold offsets from the heap base, not absolute addresses.
        Word rawHub = Word.objectToUntrackedPointer(hub).subtract((UnsignedWord) KnownIntrinsics.heapBase());
        checkHeaderInvariant(isInHubAddressSpace(rawHub), "must be in hub-specific address space");
        // An aligned offset has alignmentShift low zero bits, so the left shift by headerShift
        // cannot carry set bits into the reserved mask.
        Word encodedHub = rawHub.shiftLeft(headerShift);
        checkHeaderInvariant(encodedHub.and(reservedBitsMask).isNull(), "all reserved bits must be zero");
        return encodedHub;
    }

    @Override
    public long encodeAsImageHeapObjectHeader(ImageHeapObject o, long buildTimeValue) {
        // buildTimeValue is already a heap-base-relative hub offset, so it gets the same shift as
        // encodeHub applies at run time.
        assert isInHubAddressSpace(WordFactory.unsigned(buildTimeValue));
        long result = buildTimeValue << headerShift;
        assert (result & reservedBitsMask) == 0 : "all reserved bits must be zero";
        return result;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public DynamicHub dynamicHubFromObjectHeader(UnsignedWord header) {
        Object result;
        if (DebugOptions.useCompressedReferences()) {
            // Since the header is offset << (compressedHeaderShift - alignmentShift), this shift
            // yields offset >> alignmentShift. That value is passed to uncompressReference.
            UnsignedWord compressedHeader = header.unsignedShiftRight(compressedHeaderShift);
            result = ReferenceAccess.singleton().uncompressReference(compressedHeader);
        } else {
            assert compressedHeaderShift == 0;
            // Here headerShift is 0, so the header is the plain offset and adding the heap base
            // gives the hub's address.
            result = ((Pointer) header.add(KnownIntrinsics.heapBase())).toObject();
        }
        return (DynamicHub) KnownIntrinsics.convertUnknownValue(result, DynamicHub.class);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public DynamicHub readDynamicHubFromPointer(Pointer ptr) {
        return dynamicHubFromObjectHeader(readHeaderWord(ptr));
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static Word readHeaderWord(Pointer ptr) {
        if (DebugOptions.useCompressedReferences()) {
            // A compressed header is only 32 bits, so a full-word read would also pick up the
            // bytes after it.
            return WordFactory.unsigned(ptr.readInt(getHubOffset()));
        } else {
            return (Word) ptr.readWord(getHubOffset());
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public Word encodeAsUnmanagedObjectHeader(DynamicHub hub) {
        return encodeHub(hub);
    }

    @Override
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public void initializeHeaderOfNewObject(Pointer memory, Word hub) {
        if (DebugOptions.useCompressedReferences()) {
            /*
             * With compressed references the header is a single 32-bit word, so the upper half of
             * the encoded hub must be empty.
             */
            checkHeaderInvariant(hub.and(WordFactory.unsigned(0xffffffff00000000L)).isNull(), "the whole 32-bit mark word must be 0");
        } else {
            // Without compressed references, the word after the hub is cleared before the hub is
            // written.
            memory.writeWord(getReferenceSlotOffset(), WordFactory.zero(), LocationIdentity.INIT_LOCATION);
        }
        memory.writeWord(getHubOffset(), hub, LocationIdentity.INIT_LOCATION);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static void checkHeaderInvariant(boolean predicate, String message) {
        // Inside snippet intrinsics a Java assert is not usable, so the check becomes a dynamic
        // assertion in the compiled code.
        if (GraalDirectives.inIntrinsic()) {
            ReplacementsUtil.dynamicAssert(predicate, message);
        } else {
            assert predicate : message;
        }
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public static int getHubOffset() {
        return ConfigurationValues.getObjectLayout().getHubOffset();
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static int getReferenceSlotOffset() {
        return getHubOffset() + getReferenceSize();
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public static int getReferenceSize() {
        return ConfigurationValues.getObjectLayout().getReferenceSize();
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private boolean isInHubAddressSpace(UnsignedWord address) {
        return getMaxHubAddress().aboveThan(address);
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private UnsignedWord getMaxHubAddress() {
        /*
         * The shifted hub must still fit into a reference-sized header. Without compressed
         * references and without a header shift, the address is unbounded.
         */
        if (DebugOptions.useCompressedReferences() || headerShift != 0) {
            // With 4-byte references and headerShift 2, the limit is 1 << (32 - 2) = 1 << 30. Any
            // larger offset would lose high bits when shifted.
            return WordFactory.unsigned(1L << (ConfigurationValues.getObjectLayout().getReferenceSize() * Byte.SIZE - headerShift));
        } else {
            return UnsignedUtils.MAX_VALUE;
        }
    }
}
