// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.heap;

import org.graalvm.word.Pointer;

import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.core.image.ImageHeapObject;

import jdk.graal.compiler.word.Word;

/** The header word of objects: how a collector encodes the hub and its own bits in it. */
public abstract class ObjectHeader {
    /** Writes a header word at a given place in memory. */
    public interface MemWriter {
        void writeWord(Pointer memory, int offset, Word value);
    }

    protected ObjectHeader() {
    }

    /** The bits of the header that the collector keeps for itself. */
    public abstract int getReservedBitsMask();

    /** The header of an object in the image heap, for a hub at the given offset. */
    public abstract long encodeAsImageHeapObjectHeader(ImageHeapObject obj, long hubOffset);

    public Word encodeAsTLABObjectHeader(DynamicHub hub) {
        throw new UnsupportedOperationException("the collector's header encodes hubs");
    }

    public Word encodeAsUnmanagedObjectHeader(DynamicHub hub) {
        throw new UnsupportedOperationException("the collector's header encodes hubs");
    }

    /** Whether the address is the start of an object's header; the heap exists only in a built image. */
    public boolean pointsToObjectHeader(Pointer ptr) {
        throw new UnsupportedOperationException("the collector's header encodes hubs");
    }

    public Pointer extractPotentialDynamicHubFromHeader(Word header) {
        throw new UnsupportedOperationException("the collector's header encodes hubs");
    }

    /** The older form: writes the header of a new object with the given encoded hub. */
    public void initializeHeaderOfNewObject(Pointer memory, Word hub) {
        throw new UnsupportedOperationException("the collector's header encodes hubs");
    }

    protected void initializeObjectHeader(Pointer memory, Word hub, boolean firstGeneration, MemWriter memWriter) {
        memWriter.writeWord(memory, getHubOffset(), hub);
    }

    /** The offset of the hub in an object. */
    public static int getHubOffset() {
        return ConfigurationValues.getObjectLayout().getHubOffset();
    }

    public static int getReferenceSize() {
        return ConfigurationValues.getObjectLayout().getReferenceSize();
    }

    /**
     * Always false in this stub; in an image these read bits of the header.
     */
    public boolean hasOptionalIdentityHashField(Word header) {
        return false;
    }

    public boolean hasIdentityHashFromAddress(Word header) {
        return false;
    }

    /**
     * Does nothing in this stub; in an image it marks the header.
     */
    public void setIdentityHashFromAddress(Pointer ptr, Word currentHeader) {
    }
}
