package com.oracle.svm.enterprise.gc.g1.nativelib;

import org.graalvm.nativeimage.c.CContext;
import org.graalvm.nativeimage.c.struct.CField;
import org.graalvm.nativeimage.c.struct.CStruct;
import org.graalvm.word.PointerBase;
import org.graalvm.word.UnsignedWord;

/**
 * The structs that the image and the native G1 library exchange, as declared in the library's
 * shared struct header. Their layout is the header's, so a field added here must be added there.
 */
@CContext(GCHeaderDirectives.class)
public final class SharedGCStructs {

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
    }

    /** One entry per heap region: the region's first address and the end of its objects. */
    @CStruct("GCRegionBoundaries")
    public interface GCRegionBoundaries extends PointerBase {
        @CField
        UnsignedWord bottom();

        @CField
        UnsignedWord top();

        GCRegionBoundaries addressOf(int index);
    }

    @CStruct("GCInternalState")
    public interface GCInternalState extends PointerBase {
    }

    @CStruct("GCRegionInfo")
    public interface GCRegionInfo extends PointerBase {
    }
}
