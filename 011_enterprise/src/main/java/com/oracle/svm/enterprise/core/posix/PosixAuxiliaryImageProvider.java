/*
 * During isolate startup on Linux and Darwin, maps an auxiliary image's heap from a file into an
 * address range the caller already reserved. loadAuxiliaryImage reads single words at fixed file
 * offsets through readWordAt and checks each one against that read's failure value. It then
 * verifies that the target range lies inside the caller's reservation, commits extra space when
 * needed, maps the heap bytes and records the location with AuxiliaryImageLoader. Every path that
 * opened the file closes it before returning. unloadAuxiliaryImage uncommits the range and clears
 * the recorded location.
 */
package com.oracle.svm.enterprise.core.posix;

import com.oracle.svm.core.FrameAccess;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.os.VirtualMemoryProvider;
import com.oracle.svm.core.posix.headers.Fcntl;
import com.oracle.svm.core.posix.headers.Unistd;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.core.util.UnsignedUtils;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageHeader;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageLoader;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageProvider;

import jdk.graal.compiler.word.Word;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.ComparableWord;
import org.graalvm.word.Pointer;
import org.graalvm.word.SignedWord;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordBase;

@Platforms({Platform.LINUX.class, Platform.DARWIN.class})
public class PosixAuxiliaryImageProvider implements AuxiliaryImageProvider {
    @Override
    @Uninterruptible(reason = "Called during isolate initialization.")
    public int loadAuxiliaryImage(Pointer baseAddress, UnsignedWord size, CCharPointer path, WordPointer outHeapBase, WordPointer outHeapEnd) {
        int fd = Fcntl.NoTransitions.open(path, Fcntl.O_RDONLY(), 0);
        // The open failed, so there is no descriptor to close on this path.
        if (fd < 0) {
            return 14;
        }

        // Verify that the primary image ID recorded in the aux header matches the active one.
        ComparableWord primaryImageId = readWordAt(fd, AUXILIARY_IMAGE_HEADER_OFFSET + AuxiliaryImageHeader.offsetOfPrimaryImageId(), Word.zero());
        if (primaryImageId.notEqual(AuxiliaryImageLoader.getPrimaryImageId())) {
            Unistd.NoTransitions.close(fd);
            return primaryImageId.equal(Word.zero()) ? 15 : 21;
        }

        UnsignedWord imageHeapOffset = readWordAt(fd, AUXILIARY_IMAGE_HEADER_OFFSET + AuxiliaryImageHeader.offsetOfImageHeapToAuxImageHeapOffset(), UnsignedUtils.MAX_VALUE);
        // MAX_VALUE is readWordAt's failure value here, so a header that actually stores all ones
        // is rejected too.
        if (imageHeapOffset.equal(UnsignedUtils.MAX_VALUE)) {
            Unistd.NoTransitions.close(fd);
            return 15;
        }

        // Fixed file positions: file offset of the heap data, the size to map and the size to reserve.
        UnsignedWord imageHeapFileOffset = readWordAt(fd, 128, UnsignedUtils.MAX_VALUE);
        if (imageHeapFileOffset.equal(UnsignedUtils.MAX_VALUE)) {
            Unistd.NoTransitions.close(fd);
            return 15;
        }

        UnsignedWord imageHeapSize = readWordAt(fd, 152, Word.zero());
        // Zero is the failure value for this read, so a zero-sized heap is also rejected.
        if (imageHeapSize.equal(0)) {
            Unistd.NoTransitions.close(fd);
            return 15;
        }

        UnsignedWord auxHeapResourcesSize = readWordAt(fd, 160, Word.zero());
        // The reserved size must cover the mapped size: for example, 4096 mapped with 8192
        // reserved passes, but 2048 reserved fails.
        if (auxHeapResourcesSize.equal(0) || auxHeapResourcesSize.belowThan(imageHeapSize)) {
            Unistd.NoTransitions.close(fd);
            return 15;
        }

        // The start is the heap base plus the stored offset, and the end adds the reserved size,
        // not the mapped size. For example, with baseAddress 0x1000, size 0x4000, start 0x2000 and
        // reserve 0x3000, the end is 0x5000, which equals the limit and passes because aboveThan
        // is strict.
        Pointer imageHeapResourcesStart = KnownIntrinsics.heapBase().add(imageHeapOffset);
        Pointer imageHeapResourcesEnd = imageHeapResourcesStart.add(auxHeapResourcesSize);
        if (imageHeapResourcesStart.belowThan(baseAddress) || imageHeapResourcesEnd.aboveThan(baseAddress.add(size))) {
            Unistd.NoTransitions.close(fd);
            return 16;
        }

        UnsignedWord imageHeapSkew = readWordAt(fd, AUXILIARY_IMAGE_HEADER_OFFSET + AuxiliaryImageHeader.offsetOfImageHeapToOriginObjectOffset(), UnsignedUtils.MAX_VALUE);
        if (imageHeapSkew.equal(UnsignedUtils.MAX_VALUE)) {
            Unistd.NoTransitions.close(fd);
            return 15;
        }

        // read | write
        int mapProtection = 3;
        // When the reserved and mapped sizes are equal, the mapping alone covers the range.
        // Otherwise the whole reserved range is committed first and must come back at the
        // requested start, and mapFile then overlays its first imageHeapSize bytes.
        if (auxHeapResourcesSize.notEqual(imageHeapSize) && imageHeapResourcesStart.notEqual(VirtualMemoryProvider.get().commit(imageHeapResourcesStart, auxHeapResourcesSize, mapProtection))) {
            Unistd.NoTransitions.close(fd);
            return 16;
        }

        Pointer mappedHeapResources = VirtualMemoryProvider.get().mapFile(imageHeapResourcesStart, imageHeapSize, Word.signed(fd), imageHeapFileOffset, mapProtection);

        // Under POSIX a file mapping stays valid after its descriptor is closed, so the descriptor
        // is closed here whether or not the mapping succeeded.
        Unistd.NoTransitions.close(fd);
        // The mapping must land exactly at the start. On failure the whole reserved range is
        // uncommitted, including any space committed above.
        if (mappedHeapResources.isNull() || mappedHeapResources.notEqual(imageHeapResourcesStart)) {
            VirtualMemoryProvider.get().uncommit(imageHeapResourcesStart, auxHeapResourcesSize);
            return 16;
        }

        // The output pointers are written only on success.
        outHeapBase.write(imageHeapResourcesStart);
        outHeapEnd.write(imageHeapResourcesEnd);
        AuxiliaryImageLoader.setAuxImageLocation(imageHeapResourcesStart, imageHeapResourcesEnd, imageHeapSkew);
        return 0;
    }

    @Uninterruptible(reason = "Called during isolate initialization.")
    @SuppressWarnings("unchecked")
    private static <T extends WordBase> T readWordAt(int fd, int offset, T failureResult) {
        // Seeking before each read makes every call independent of where earlier reads left the
        // file position.
        if (Unistd.NoTransitions.lseek(fd, Word.signed(offset), Unistd.SEEK_SET()).lessThan(0)) {
            return failureResult;
        }

        WordPointer result = StackValue.get(WordPointer.class);
        Pointer readPtr = (Pointer) result;
        UnsignedWord bytesRemaining = Word.unsigned(FrameAccess.wordSize());
        // read may return fewer bytes than requested, so the loop advances the pointer and shrinks
        // the remaining count. For an 8-byte word, reads returning 3 and then 5 bytes end the
        // loop.
        do {
            SignedWord readResult = Unistd.NoTransitions.read(fd, readPtr, bytesRemaining);
            // Both end of file (0) and an error (negative) give the caller's failure value.
            if (readResult.lessOrEqual(0)) {
                // The caller closes the file on failure.
                return failureResult;
            }
            readPtr = readPtr.add((UnsignedWord) readResult);
            bytesRemaining = bytesRemaining.subtract((UnsignedWord) readResult);
        } while (bytesRemaining.aboveThan(0));
        // The raw word is cast to T, whose type comes from the failureResult the caller passed.
        return (T) result.read();
    }

    @Override
    public int unloadAuxiliaryImage(Pointer start, Pointer end) {
        // The length is end minus start. The recorded location is cleared even when uncommit
        // reports failure, and that status is returned.
        int status = VirtualMemoryProvider.get().uncommit(start, end.subtract(start));
        AuxiliaryImageLoader.setAuxImageLocation(Word.nullPointer(), Word.nullPointer(), Word.zero());
        return status;
    }
}
