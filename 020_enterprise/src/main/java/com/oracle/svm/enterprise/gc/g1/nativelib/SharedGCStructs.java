package com.oracle.svm.enterprise.gc.g1.nativelib;

import org.graalvm.nativeimage.c.CContext;
import org.graalvm.nativeimage.c.struct.CField;
import org.graalvm.nativeimage.c.struct.CStruct;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;

/**
 * The structs that the image and the native G1 library exchange, as declared in the library's
 * shared struct header. Their layout is the header's, so a field added here must be added there.
 */
@CContext(GCHeaderDirectives.class)
public final class SharedGCStructs {

    /**
     * Only a holder for the struct interfaces; never instantiated.
     */
    private SharedGCStructs() {
    }

    /** Filled by {@link G1NativeBridge#parseOptions}: the sizes the heap is set up with. */
    @CStruct("HeapOptions")
    public interface HeapOptions extends PointerBase {
        @CField
        UnsignedWord heapAddressSpaceSize();

        @CField
        UnsignedWord maxHeapSize();

        @CField
        UnsignedWord physicalMemorySize();
    }

    /** What {@link G1NativeBridge#create} hands back once the collector is built. */
    @CStruct("GCConstants")
    public interface GCConstants extends PointerBase {
        /** Where the card table and the count of collections are, for compiled code to read. */
        @CField
        Pointer cardTableAddress();

        @CField
        Pointer gcTotalCollectionsAddress();

        /** The layout values of the library, which must match those compiled into the image. */
        @CField
        int tlabTopOffset();

        @CField
        int tlabEndOffset();

        @CField
        int satbQueueMarkingOffset();

        @CField
        int satbQueueBufferOffset();

        @CField
        int satbQueueIndexOffset();

        @CField
        int cardQueueBufferOffset();

        @CField
        int cardQueueIndexOffset();

        /**
         * Card values as the library uses them; they are read from the library rather than fixed
         * in the image, like the offsets above.
         */
        @CField
        int dirtyCardValue();

        @CField
        int youngCardValue();

        @CField
        int cardTableShift();

        @CField
        int logOfHeapRegionGrainBytes();

        @CField
        int javaThreadSize();

        @CField
        int vmOperationDataSize();

        @CField
        int vmOperationWrapperDataSize();
    }

    /** One entry per heap region: the region's first address and the end of its objects. */
    @CStruct("GCRegionBoundaries")
    public interface GCRegionBoundaries extends PointerBase {
        @CField
        UnsignedWord bottom();

        @CField
        UnsignedWord top();

        /**
         * Address of the entry at index in an array of these structs, index times the struct size
         * past this one; entry 3 lies three struct sizes on. Nothing checks the index against the
         * array's length.
         */
        GCRegionBoundaries addressOf(int index);
    }

    /**
     * No fields are declared, so Java code only passes pointers to this struct and never reads
     * into it.
     */
    @CStruct("GCInternalState")
    public interface GCInternalState extends PointerBase {
    }

    /**
     * Mirrors the library's per-region record; regionType and rememberedSetState are byte codes
     * whose values are defined by the library.
     */
    @CStruct("GCRegionInfo")
    public interface GCRegionInfo extends PointerBase {
        @CField
        Pointer bottom();

        @CField
        Pointer top();

        @CField
        Pointer end();

        @CField
        byte regionType();

        @CField
        boolean inCollectionSet();

        @CField
        Pointer prevTopAtMarkStart();

        @CField
        Pointer nextTopAtMarkStart();

        @CField
        byte rememberedSetState();

        @CField
        int pinnedObjectCount();
    }

    /** How many collections the library has run, filled by NativeAllocator.getGCStatistics. */
    @CStruct("GCStatistics")
    public interface GCStatistics extends PointerBase {
        @CField
        long fullCollections();

        @CField
        long totalCollections();
    }
}
