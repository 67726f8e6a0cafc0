/*
 * Maps an auxiliary image heap file into space already reserved during isolate initialization. It
 * opens the file and reads header words at fixed offsets. It checks that the file belongs to the
 * current primary image and that the target region fits in the reserved range. Then it commits
 * memory if needed, maps the file, and publishes the bounds through the out pointers and
 * AuxiliaryImageLoader. It returns 0 on success or a nonzero code on failure, and every exit after
 * a successful open closes the descriptor. Unloading uncommits the range and clears the recorded
 * location.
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
import org.graalvm.word.WordFactory;

@Platforms({Platform.LINUX.class, Platform.DARWIN.class})
public class PosixAuxiliaryImageProvider implements AuxiliaryImageProvider {

    @Override
    @Uninterruptible(reason = "Called during isolate initialization.")
    public int loadAuxiliaryImage(Pointer baseAddress, UnsignedWord reservedSpaceSize, CCharPointer auxiliaryImagePath, WordPointer imageHeapBegin, WordPointer imageHeapEnd) {

        // A failed open returns 14 before any descriptor exists that would need closing.
        int fd = Fcntl.NoTransitions.open(auxiliaryImagePath, Fcntl.O_RDONLY(), 0);
        if (fd < 0) {
            return 14;
        }

        // The default of zero marks a failed read. Both a failed read and a zero id return 15,
        // while a nonzero id belonging to another primary image returns 21.
        ComparableWord primaryId = readWordAtOffset(fd,
                AUXILIARY_IMAGE_HEADER_OFFSET + AuxiliaryImageHeader.offsetOfPrimaryImageId(),
                WordFactory.zero());
        if (primaryId.notEqual(AuxiliaryImageLoader.getPrimaryImageId())) {
            Unistd.NoTransitions.close(fd);
            if (primaryId.equal(WordFactory.zero())) {
                return 15;
            } else {
                return 21;
            }
        }

        // Each header read uses a default that the check right after treats as invalid, so a short
        // or unreadable file returns 15 instead of using garbage.
        UnsignedWord auxHeapOffset = readWordAtOffset(fd,
                AUXILIARY_IMAGE_HEADER_OFFSET + AuxiliaryImageHeader.offsetOfImageHeapToAuxImageOffset(),
                UnsignedUtils.MAX_VALUE);
        if (auxHeapOffset.equal(UnsignedUtils.MAX_VALUE)) {
            Unistd.NoTransitions.close(fd);
            return 15;
        }

        UnsignedWord auxImageHeapFileOffset = readWordAtOffset(fd, 128, UnsignedUtils.MAX_VALUE);
        if (auxImageHeapFileOffset.equal(UnsignedUtils.MAX_VALUE)) {
            Unistd.NoTransitions.close(fd);
            return 15;
        }

        UnsignedWord mapSize = readWordAtOffset(fd, 152, WordFactory.zero());
        if (mapSize.equal(0)) {
            Unistd.NoTransitions.close(fd);
            return 15;
        }

        UnsignedWord commitSize = readWordAtOffset(fd, 160, WordFactory.zero());
        // The commit size may exceed the file-backed size but not fall below it, and neither size
        // may be zero.
        if (commitSize.equal(0) || commitSize.belowThan(mapSize)) {
            Unistd.NoTransitions.close(fd);
            return 15;
        }

        // The region is placed at a fixed distance from the heap base that the file records, not
        // chosen freely.
        Pointer auxRegionBegin = KnownIntrinsics.heapBase().add(auxHeapOffset);
        Pointer auxRegionEnd = auxRegionBegin.add(commitSize);

        // The auxiliary image heap must lie within the reserved space
        if (auxRegionBegin.belowThan(baseAddress) || auxRegionEnd.aboveThan(baseAddress.add(reservedSpaceSize))) {
            Unistd.NoTransitions.close(fd);
            return 16;
        }

        UnsignedWord imageHeapOffsetToOrigin = readWordAtOffset(fd,
                AUXILIARY_IMAGE_HEADER_OFFSET + AuxiliaryImageHeader.offsetOfImageHeapToOriginObjectOffset(),
                UnsignedUtils.MAX_VALUE);
        if (imageHeapOffsetToOrigin.equal(UnsignedUtils.MAX_VALUE)) {
            Unistd.NoTransitions.close(fd);
            return 15;
        }

        // read and write access
        int prot = 3;

        // Only when commitSize exceeds mapSize is the whole range committed first, so that the
        // tail beyond the file is usable. For example, with 8 MB mapped and 12 MB committed, the
        // last 4 MB come only from the commit. The commit must land exactly at auxRegionBegin.
        if (commitSize.notEqual(mapSize) && auxRegionBegin.notEqual(VirtualMemoryProvider.get().commit(auxRegionBegin, commitSize, prot))) {
            Unistd.NoTransitions.close(fd);
            return 16;
        }

        // Maps mapSize bytes from the file at the heap data offset read earlier, read-write, onto
        // the start of the region.
        Pointer mappedAddress = VirtualMemoryProvider.get().mapFile(auxRegionBegin, mapSize, WordFactory.signed(fd), auxImageHeapFileOffset,
                prot);
        // The mapping does not need the descriptor, so it is closed before the result is checked.
        Unistd.NoTransitions.close(fd);
        // The mapping must land exactly at the requested address; otherwise the whole commitSize
        // range is released.
        if (mappedAddress.isNull() || mappedAddress.notEqual(auxRegionBegin)) {
            VirtualMemoryProvider.get().uncommit(auxRegionBegin, commitSize);
            return 16;
        }
        // The reported end covers the full committed size, not just the mapped file part.
        imageHeapBegin.write(auxRegionBegin);
        imageHeapEnd.write(auxRegionEnd);

        AuxiliaryImageLoader.setAuxImageLocation(auxRegionBegin, auxRegionEnd, imageHeapOffsetToOrigin);
        return 0;
    }

    @SuppressWarnings("unchecked")
    @Uninterruptible(reason = "Called during isolate initialization.")
    private static <T extends WordBase> T readWordAtOffset(int fd, int offset, T defaultValue) {
        // Every failure, whether seek, error or end of file, yields defaultValue rather than a
        // code, which leaves the interpretation to each caller.
        if (Unistd.NoTransitions.lseek(fd, WordFactory.signed(offset), Unistd.SEEK_SET()).lessThan(0)) {
            return defaultValue;
        }
        // The word-sized buffer lives on the stack, because this method runs uninterruptibly
        // during isolate startup.
        WordPointer word = StackValue.get(WordPointer.class);
        Pointer current = (Pointer) word;
        UnsignedWord bytesToRead = WordFactory.unsigned(FrameAccess.wordSize());
        // Loops because read may return fewer bytes than requested. With 8-byte words, a read of 3
        // then a read of 5 fills the buffer.
        do {
            SignedWord bytesRead = Unistd.NoTransitions.read(fd, current, bytesToRead);
            if (bytesRead.lessOrEqual(0)) {
                return defaultValue;
            }
            current = current.add((UnsignedWord) bytesRead);
            bytesToRead = bytesToRead.subtract((UnsignedWord) bytesRead);
        } while (bytesToRead.aboveThan(0));
        // The unchecked cast reinterprets the raw word as the caller's word type.
        return (T) word.read();
    }

    @Override
    public int unloadAuxiliaryImage(Pointer imageHeapBegin, Pointer imageHeapEnd) {
        // The range length is the distance between the bounds passed in. The uncommit result
        // becomes this method's return code.
        int errorCode = VirtualMemoryProvider.get().uncommit(imageHeapBegin, imageHeapEnd.subtract(imageHeapBegin));
        // The location is cleared even when uncommit reports an error.
        AuxiliaryImageLoader.setAuxImageLocation(WordFactory.nullPointer(), WordFactory.nullPointer(), WordFactory.zero());
        return errorCode;
    }
}
