/*
 * Writes a heap dump to a named file by opening it and handing the stream to the registered heap
 * dumper singleton.
 */
package com.oracle.svm.enterprise.core;

import java.io.FileOutputStream;
import java.io.IOException;

import org.graalvm.nativeimage.impl.HeapDumpSupport;

public final class HeapDumpSupportImpl implements HeapDumpSupport {
    @Override
    public void dumpHeap(String outputFile, boolean gcBeforeHeapDump) throws IOException {
        // try-with-resources closes the file even when writing the dump throws.
        try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            HeapDumper.getInstance().writeHeapDump(outputStream, gcBeforeHeapDump);
        }
    }
}
