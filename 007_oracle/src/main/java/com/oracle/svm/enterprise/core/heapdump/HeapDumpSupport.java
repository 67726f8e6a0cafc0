package com.oracle.svm.enterprise.core.heapdump;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Heap dumps of the running image. */
public final class HeapDumpSupport {
    private HeapDumpSupport() {
    }

    /**
     * Writes the bytes of a heap dump to a file. The platform's writer is the image singleton of
     * this type; it makes a writer for each dump.
     */
    public abstract static class HeapDumpWriter extends OutputStream {

        /**
         * Called on the singleton to get a separate writer for each dump into the given stream.
         */
        public abstract HeapDumpWriter createWriter(FileOutputStream stream) throws IOException;

        /** The current position in the file, or -1. */
        protected abstract long position();

        /** Moves to the offset and returns it, or -1. */
        protected abstract long seek(long offset);
    }
}
