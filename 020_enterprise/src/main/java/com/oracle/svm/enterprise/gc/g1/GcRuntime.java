/*
 * Holds the collector and the objects the G1 support shares with the rest of the runtime as one
 * image singleton, reached through get. Every field is set once in the constructor and is final.
 * The static getters are @Fold, so compiled code sees the singleton, the byte-array base offset
 * and the image heap info as constants. The instance getters only return the stored fields.
 */
package com.oracle.svm.enterprise.gc.g1;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.Pointer;

import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.heap.GC;
import com.oracle.svm.core.heap.ObjectHeader;
import com.oracle.svm.core.heap.RuntimeCodeInfoGCSupport;
import com.oracle.svm.core.threadlocal.FastThreadLocalFactory;
import com.oracle.svm.core.threadlocal.FastThreadLocalWord;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.vm.ci.meta.JavaKind;

/**
 * The run-time side of the G1 binding, one per image: the collector, its support objects and the
 * placement of the image heap in the heap's address space. Its queries fold into constants.
 */
public final class GcRuntime {
    /** The native collector's data of the current thread. */
    public static final FastThreadLocalWord<Pointer> gcThreadLocal = FastThreadLocalFactory.createWord("GcRuntime.gcThreadLocal");

    private final GC gc;
    private final RuntimeCodeInfoGCSupport runtimeCodeInfoGCSupport;
    private final ObjectHeader objectHeader;
    private final ImageHeapInfo imageHeapInfo;
    /**
     * The image heap's offset inside the heap's address space. It is passed in by whoever
     * registers the singleton and is never computed here.
     */
    private final int imageHeapOffsetInAddressSpace;
    private final int preferredAddressSpaceAlignment;

    public GcRuntime(GC gc, RuntimeCodeInfoGCSupport runtimeCodeInfoGCSupport, ObjectHeader objectHeader, ImageHeapInfo imageHeapInfo, int imageHeapOffsetInAddressSpace,
                    int preferredAddressSpaceAlignment) {
        this.gc = gc;
        this.runtimeCodeInfoGCSupport = runtimeCodeInfoGCSupport;
        this.objectHeader = objectHeader;
        this.imageHeapInfo = imageHeapInfo;
        this.imageHeapOffsetInAddressSpace = imageHeapOffsetInAddressSpace;
        this.preferredAddressSpaceAlignment = preferredAddressSpaceAlignment;
    }

    @Fold
    public static GcRuntime get() {
        // ImageSingletons.lookup fails when no GcRuntime is registered under this key. The
        // singleton must therefore be added before any call to get is folded, and that includes
        // the calls made through getImageHeapInfo.
        return ImageSingletons.lookup(GcRuntime.class);
    }

    @Fold
    public static int getByteArrayBaseOffset() {
        // Offset of element 0 of a byte[] under the image's object layout, taken from
        // ConfigurationValues rather than from the singleton, so it does not depend on
        // registration.
        return ConfigurationValues.getObjectLayout().getArrayBaseOffset(JavaKind.Byte);
    }

    @Fold
    public static ImageHeapInfo getImageHeapInfo() {
        // Folds through get, so the registered instance's imageHeapInfo becomes the constant.
        return get().imageHeapInfo;
    }

    public GC getGC() {
        return gc;
    }

    public RuntimeCodeInfoGCSupport getRuntimeCodeInfoGCSupport() {
        return runtimeCodeInfoGCSupport;
    }

    public ObjectHeader getObjectHeader() {
        return objectHeader;
    }

    public int getImageHeapOffsetInAddressSpace() {
        return imageHeapOffsetInAddressSpace;
    }

    public int getPreferredAddressSpaceAlignment() {
        return preferredAddressSpaceAlignment;
    }
}
