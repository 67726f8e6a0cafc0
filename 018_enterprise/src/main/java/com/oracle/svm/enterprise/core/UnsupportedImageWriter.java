/*
 * Implements HeapDumper so that dumping always fails: both dump methods throw
 * VMError.unimplemented with the message given to the constructor, without writing to the stream
 * or target.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.heapdump.OutputTarget;

import java.io.FileOutputStream;
import java.io.IOException;

public final class UnsupportedImageWriter extends HeapDumper {

    private final String message;

    public UnsupportedImageWriter(String message) {
        this.message = message;
    }

    @Override
    public void writeHeapDump(FileOutputStream fos, boolean gcBeforeDump) throws IOException {
        throw VMError.unimplemented(message);
    }

    @Override
    public void writeHeapDumpData(OutputTarget target, boolean gcBeforeDump) throws IOException {
        throw VMError.unimplemented(message);
    }
}
