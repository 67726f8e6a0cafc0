package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.snippets.KnownIntrinsics;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.ComparableWord;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

/**
 * Maps an auxiliary image file into the address range reserved for it, and unmaps it again. The
 * platform's loader is the image singleton of this type.
 */
public interface AuxiliaryImageLoader {

    /**
     * Maps the image at path into the region, writes the start and end of the mapping to startOut
     * and endOut, and returns 0, or an error code.
     */
    int load(Pointer regionStart, UnsignedWord regionSize, CCharPointer path, WordPointer startOut, WordPointer endOut);

    /** Unmaps the image between start and end, and returns the result of the uncommit. */
    int unload(Pointer start, Pointer end);

    /** Records where the space reserved for auxiliary images in the heap's address range begins, and its size. */
    static void setAuxImageReservedSpace(Pointer start, UnsignedWord size) {
        // The two values are plain statics, set together here and not checked against each other.
        ReservedSpace.start = start;
        ReservedSpace.size = size;
    }

    /** The id of this image: an auxiliary image is loaded only into the image it was made in. */
    @Uninterruptible(reason = "Called during isolate initialization.", mayBeInlined = true)
    static ComparableWord getPrimaryImageId() {
        // Widened to an unsigned word so it can be compared as a word while the isolate starts up.
        return WordFactory.unsigned(AuxiliaryImageHeapImpl.singleton().primaryImageId);
    }

    /**
     * Records the range into which an auxiliary image heap was mapped, and the offset from the
     * image heap to the object at its origin, the state of that auxiliary image; null pointers once
     * it is unloaded.
     */
    @Uninterruptible(reason = "Called during isolate initialization.", mayBeInlined = true)
    static void setAuxImageLocation(Pointer begin, Pointer end, UnsignedWord imageHeapToOriginObjectOffset) {
        // isLoaded looks at begin alone, so a null begin makes installLoadedImageCode skip the
        // offset; the offset is read only while begin is non-null.
        AuxiliaryImageRegions.updateRegion(begin, end);
        LoadedImage.originObjectOffset = imageHeapToOriginObjectOffset;
    }

    /** Installs the code that the loaded auxiliary image persisted, then tells its observers. */
    static void installLoadedImageCode() {
        // With no image mapped, the recorded offset means nothing, so it must not be read.
        if (!AuxiliaryImageRegions.isLoaded()) {
            return;
        }
        // The state object is reached by address: the heap base plus the offset recorded at load
        // time.
        AuxiliaryImageState state = (AuxiliaryImageState) KnownIntrinsics.heapBase().add(LoadedImage.originObjectOffset).toObject();
        PersistedCodeInstaller.installAll(state);
        // Observers run only after installAll has returned, so each one sees all the persisted
        // code.
        for (AuxiliaryImageCodeObserver observer : state.codeObservers) {
            observer.afterAllAuxiliaryImageCodeInstalled();
        }
    }

    /** Where the loaded auxiliary image keeps its state. */
    final class LoadedImage {
        /**
         * Meaningful only while AuxiliaryImageRegions.isLoaded() is true.
         */
        static UnsignedWord originObjectOffset;

        private LoadedImage() {
        }
    }

    /** The space reserved for auxiliary images, once the heap's address range is reserved. */
    final class ReservedSpace {
        static Pointer start;
        static UnsignedWord size;

        private ReservedSpace() {
        }
    }
}
