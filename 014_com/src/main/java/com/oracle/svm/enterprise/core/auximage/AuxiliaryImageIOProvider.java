/*
 * Abstracts the file operations an auxiliary image loader needs during isolate initialization:
 * opening and closing a file, positioned reads and memory mapping. Every method is marked
 * uninterruptible, so implementations may only call uninterruptible code. Files are identified by
 * word-typed handles rather than Java objects.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.svm.shared.Uninterruptible;

import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.ComparableWord;
import org.graalvm.word.Pointer;
import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;
import org.graalvm.word.UnsignedWord;

/**
 * Encapsulates logic for opening files and mmapping images.
 */
public interface AuxiliaryImageIOProvider {
    /**
     * See {@code open}.
     */
    @Uninterruptible(reason = "Called during isolate initialization.")
    FileDesc open(CCharPointer path);

    /**
     * See {@code close}.
     */
    @Uninterruptible(reason = "Called during isolate initialization.")
    void close(FileDesc fd);

    /**
     * See {@code pread}.
     *
     * @see AuxiliaryImageProvider#loadAuxiliaryImage
     */
    @Uninterruptible(reason = "Called during isolate initialization.")
    SignedWord pread(FileDesc fd, PointerBase buffer, UnsignedWord count, SignedWord offset);

    /**
     * See {@code mmap}.
     *
     * @see AuxiliaryImageProvider#loadAuxiliaryImage
     */
    @Uninterruptible(reason = "Called during isolate initialization.")
    Pointer mapFile(PointerBase address, UnsignedWord length, FileDesc fd, UnsignedWord offset, int flags);

    /**
     * Word-sized, comparable handle for an opened file, returned by open and passed to pread,
     * mapFile and close.
     */
    interface FileDesc extends ComparableWord {
    }
}
