/*
 * Implements the auxiliary image I/O interface on Linux and macOS by calling the POSIX open, close
 * and pread functions and the platform's virtual memory provider. The descriptor travels as a
 * signed word: open wraps the int that the system call returns, and close and pread narrow the raw
 * value back to int. Every method is uninterruptible, since each runs while an isolate is being
 * initialized.
 */
package com.oracle.svm.enterprise.core.posix;

import com.oracle.svm.core.os.VirtualMemoryProvider;
import com.oracle.svm.core.posix.headers.Fcntl;
import com.oracle.svm.core.posix.headers.Unistd;
import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageIOProvider;
import com.oracle.svm.shared.Uninterruptible;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

/**
 * Opens, reads and maps auxiliary image files with the POSIX calls, without thread state
 * transitions. A failed open gives a descriptor of -1, as {@code open} does.
 */
@Platforms({Platform.LINUX.class, Platform.DARWIN.class})
final class PosixAuxiliaryImageIOProvider implements AuxiliaryImageIOProvider {
    @Override
    @Uninterruptible(reason = "Called during isolate initialization.")
    public FileDesc open(CCharPointer path) {
        // The file is opened read-only; the mode argument 0 matters only when a file is created,
        // and O_RDONLY without O_CREAT never creates one.
        return WordFactory.signed(Fcntl.NoTransitions.open(path, Fcntl.O_RDONLY(), 0));
    }

    @Override
    @Uninterruptible(reason = "Called during isolate initialization.")
    public void close(FileDesc fd) {
        // The cast gives back the int descriptor that open stored in the word.
        Unistd.NoTransitions.close((int) fd.rawValue());
    }

    @Override
    @Uninterruptible(reason = "Called during isolate initialization.")
    public SignedWord pread(FileDesc fd, PointerBase buffer, UnsignedWord count, SignedWord offset) {
        // Reads up to count bytes at an absolute offset without moving the file position; the
        // result is the number of bytes read, 0 at end of file, or -1 on error.
        return Unistd.NoTransitions.pread((int) fd.rawValue(), buffer, count, offset.rawValue());
    }

    @Override
    @Uninterruptible(reason = "Called during isolate initialization.")
    public Pointer mapFile(PointerBase address, UnsignedWord length, FileDesc fd, UnsignedWord offset, int flags) {
        // Mapping is handed to the image's virtual memory provider, which receives the descriptor
        // word unchanged.
        return VirtualMemoryProvider.get().mapFile(address, length, fd, offset, flags);
    }
}
