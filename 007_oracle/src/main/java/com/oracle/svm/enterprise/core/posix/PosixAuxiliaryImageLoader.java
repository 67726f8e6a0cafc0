/*
 * Maps an auxiliary image file into a reserved address range during isolate initialization, and
 * unmaps it again later. load opens the file and reads one word from its header, which gives the
 * image's offset from the heap base. It takes the file size from fstat, checks that the range from
 * heap base plus offset to that point plus the size lies inside the given region, and then maps
 * the file at exactly that address. On success it writes the start and the granularity-rounded end
 * to the out pointers and records them in AuxiliaryImageRegions; unload uncommits that range and
 * clears the record. File access uses no-transition system calls because the code runs
 * uninterruptibly.
 */
package com.oracle.svm.enterprise.core.posix;

import com.oracle.svm.core.FrameAccess;
import com.oracle.svm.core.Isolates;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.os.VirtualMemoryProvider;
import com.oracle.svm.core.posix.headers.Fcntl;
import com.oracle.svm.core.posix.headers.Unistd;
import com.oracle.svm.core.posix.headers.darwin.DarwinStat;
import com.oracle.svm.core.posix.headers.linux.LinuxStat;
import com.oracle.svm.core.util.PointerUtils;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageHeader;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageLoader;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageRegions;

import jdk.graal.compiler.word.Word;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.SignedWord;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

@Platforms({Platform.LINUX.class, Platform.DARWIN.class})
public class PosixAuxiliaryImageLoader implements AuxiliaryImageLoader {

    @Override
    @Uninterruptible(reason = "Called during isolate initialization.")
    public int load(Pointer regionStart, UnsignedWord regionSize, CCharPointer path, WordPointer startOut, WordPointer endOut) {
        /* Use low level I/O to avoid native transitions. */
        int imgFd = Fcntl.NoTransitions.open(path, Fcntl.O_RDONLY(), 0);
        // No descriptor exists yet, so this failure path has nothing to close; every later failure
        // path closes imgFd first.
        if (imgFd < 0) {
            return 14;
        }

        UnsignedWord startOffset = readAuxImageOffset(imgFd);
        // readAuxImageOffset returns zero when the seek or read fails, so this one check covers
        // I/O errors as well as a stored offset of zero.
        if (startOffset.belowOrEqual(0)) {
            Unistd.NoTransitions.close(imgFd);
            return 15;
        }
        Word imageSize = (Word) fileSize(imgFd);
        // fileSize yields -1 when fstat fails, which also lands here.
        if (imageSize.lessOrEqual(0)) {
            Unistd.NoTransitions.close(imgFd);
            return 15;
        }
        // For example, a heap base of 0x10000000 and a stored offset of 0x200000 place the image
        // at 0x10200000.
        Pointer imageAddress = ((Word) Isolates.getHeapBase(CurrentIsolate.getIsolate())).add(startOffset);

        // The whole file must fit, not just its start. With regionStart 0x10000000, regionSize
        // 0x400000 and a 0x300000-byte file at 0x10200000, the end 0x10500000 is above 0x10400000,
        // so 16 is returned.
        if (imageAddress.belowThan(regionStart) || imageAddress.add(imageSize).aboveThan(regionStart.add(regionSize))) {
            Unistd.NoTransitions.close(imgFd);
            return 16;
        }

        // The file is mapped from file offset zero, so its header is part of the mapped image; the
        // descriptor is closed whether or not the mapping worked.
        Pointer mappedMemory = VirtualMemoryProvider.get().mapFile(imageAddress, imageSize, WordFactory.signed(imgFd), WordFactory.zero(), 3);
        Unistd.NoTransitions.close(imgFd);
        // A mapping that lands anywhere other than the requested address is treated the same as a
        // failed one.
        if (mappedMemory.isNull() || mappedMemory.notEqual(imageAddress)) {
            return 16;
        }

        startOut.write(imageAddress);

        /* Round the end of the mapped image up to the allocation granularity. */
        Pointer endAddress = PointerUtils.roundUp(imageAddress.add(imageSize), VirtualMemoryProvider.get().getGranularity());
        endOut.write(endAddress);

        AuxiliaryImageRegions.updateRegion(imageAddress, endAddress);

        return 0;
    }

    @Platforms({Platform.LINUX.class, Platform.DARWIN.class})
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    private static SignedWord fileSize(int fd) {
        long size = -1;
        if (Platform.includedIn(Platform.LINUX.class)) {
            LinuxStat.stat64 stats = StackValue.get(LinuxStat.stat64.class);
            if (LinuxStat.NoTransitions.fstat64(fd, stats) == 0) {
                size = stats.st_size();
            }
        } else if (Platform.includedIn(Platform.DARWIN.class)) {
            DarwinStat.stat64 statbuf = StackValue.get(DarwinStat.stat64.class);
            if (DarwinStat.NoTransitions.fstat64(fd, statbuf) == 0) {
                size = statbuf.st_size();
            }
        }
        return WordFactory.signed(size);
    }

    @Uninterruptible(reason = "Called during isolate initialization.")
    private static UnsignedWord readAuxImageOffset(int fd) {
        SignedWord seekRes = Unistd.NoTransitions.lseek(fd, WordFactory.signed(AuxiliaryImageHeader.offsetOfImageHeapToAuxImageOffset()), Unistd.SEEK_SET());
        if (seekRes.lessThan(0)) {
            return WordFactory.zero();
        }
        WordPointer auxImageOffsetBuffer = StackValue.get(WordPointer.class);
        Pointer auxImageOffsetBufferCurrPtr = (Pointer) auxImageOffsetBuffer;
        UnsignedWord auxImageOffsetBufferLen = WordFactory.unsigned(FrameAccess.wordSize());
        // read may deliver fewer bytes than asked, so the loop moves the pointer forward and
        // shrinks the remaining length until a full word has arrived. For example, with 8-byte
        // words and a first read of 3 bytes, the next read asks for 5 bytes at buffer plus 3.
        while (true) {
            SignedWord readRes = Unistd.NoTransitions.read(fd, auxImageOffsetBufferCurrPtr, auxImageOffsetBufferLen);
            if (readRes.lessOrEqual(0)) {
                /* The caller closes the file descriptor. */
                return WordFactory.zero();
            }

            auxImageOffsetBufferCurrPtr = auxImageOffsetBufferCurrPtr.add((UnsignedWord) readRes);
            auxImageOffsetBufferLen = auxImageOffsetBufferLen.subtract((UnsignedWord) readRes);
            if (auxImageOffsetBufferLen.aboveThan(0)) {
                continue;
            }

            break;
        }
        return auxImageOffsetBuffer.read();
    }

    @Override
    public int unload(Pointer start, Pointer end) {
        int result = VirtualMemoryProvider.get().uncommit(start, end.subtract(start));
        AuxiliaryImageRegions.updateRegion(WordFactory.nullPointer(), WordFactory.nullPointer());
        return result;
    }
}
