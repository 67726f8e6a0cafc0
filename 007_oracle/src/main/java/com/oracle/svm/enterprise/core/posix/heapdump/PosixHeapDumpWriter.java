/*
 * Writes heap dump bytes straight to a file descriptor through POSIX calls instead of through the
 * Java stream. The singleton made by the no-arg constructor serves as a factory. createWriter
 * wraps a FileOutputStream and keeps its FileDescriptor, which write, position and seek use
 * through write and lseek; the stream itself is only used to close the file. Failed writes throw
 * one shared, preallocated exception.
 */
package com.oracle.svm.enterprise.core.posix.heapdump;

import com.oracle.svm.core.posix.PosixUtils;
import com.oracle.svm.core.posix.headers.Unistd;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.heapdump.HeapDumpSupport;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.nativeimage.c.type.CCharPointer;
import org.graalvm.word.SignedWord;
import org.graalvm.word.WordFactory;

final class PosixHeapDumpWriter extends HeapDumpSupport.HeapDumpWriter {

    /**
     * The same instance is thrown for every failed write, so throwing allocates nothing, but its
     * stack trace is the one captured at construction, not the failing call's.
     */
    private static final IOException writeFailed = new IOException("Write failed.");
    private static final ArrayIndexOutOfBoundsException outOfBounds = new ArrayIndexOutOfBoundsException();

    private FileOutputStream stream;
    private FileDescriptor fileDescriptor;

    /** No-arg constructor for the image singleton. */
    PosixHeapDumpWriter() {
    }

    /**
     * Caches the stream's descriptor for all later I/O; on any OS other than Linux or Darwin,
     * construction throws.
     */
    private PosixHeapDumpWriter(FileOutputStream stream) throws IOException {
        this.stream = stream;
        this.fileDescriptor = this.stream.getFD();
        if (!Platform.includedIn(Platform.LINUX.class) && !Platform.includedIn(Platform.DARWIN.class)) {
            throw VMError.unsupportedFeature("Heap dump writing currently contains Posix specific code");
        }
    }

    @Override
    public HeapDumpSupport.HeapDumpWriter createWriter(FileOutputStream stream) throws IOException {
        return new PosixHeapDumpWriter(stream);
    }

    @Override
    public void write(int b) throws IOException {
        CCharPointer buffer = StackValue.get(CCharPointer.class);
        // A single byte goes through a one-byte stack buffer, costing one write call per byte.
        buffer.write((byte) b);
        if (!PosixUtils.writeBytes(fileDescriptor, buffer, WordFactory.unsigned(1))) {
            throw writeFailed;
        }
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        // Writing bytes.length - off < len avoids the int overflow that off + len could cause. For
        // example, length 10, off 4 and len 7 is rejected because 6 < 7.
        if (bytes == null || off < 0 || len < 0 || bytes.length - off < len) {
            throw outOfBounds;
        }

        /* Use a buffer to reduce the number of write system calls. */
        int bufferSize = 256;
        CCharPointer buffer = StackValue.get(bufferSize);
        int written = 0;
        int remaining = len;
        // Copies at most 256 bytes per round into the stack buffer, so a 600-byte write makes
        // calls of 256, 256 and 88 bytes, and len 0 writes nothing.
        while (remaining > 0) {
            int chunk = Math.min(remaining, bufferSize);
            for (int i = 0; i < chunk; i++) {
                buffer.write(i, bytes[off + written + i]);
            }
            if (!PosixUtils.writeBytes(fileDescriptor, buffer, WordFactory.unsigned(chunk))) {
                throw writeFailed;
            }
            written += chunk;
            remaining -= chunk;
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the stream closes the descriptor that every other method uses, so no I/O may
        // follow.
        stream.close();
    }

    @Override
    public void flush() throws IOException {
        /* Nothing to flush. */
    }

    @Override
    protected long position() {
        /* Get the current position by seeking with a 0 offset. */
        return Unistd.lseek(PosixUtils.getFD(fileDescriptor), (SignedWord) WordFactory.zero(), Unistd.SEEK_CUR()).rawValue();
    }

    @Override
    protected long seek(long offset) {
        // Moves to an absolute offset and returns the new offset from the start of the file, or -1
        // if lseek fails.
        return Unistd.lseek(PosixUtils.getFD(fileDescriptor), WordFactory.signed(offset), Unistd.SEEK_SET()).rawValue();
    }
}
