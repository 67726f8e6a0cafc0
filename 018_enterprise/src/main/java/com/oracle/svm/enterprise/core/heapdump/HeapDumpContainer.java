// A plain stand-in for the heap dump writer that no part holds (a whole writer of the heap dump format).
package com.oracle.svm.enterprise.core.heapdump;

import com.oracle.svm.enterprise.core.HeapDumper;

import java.io.FileOutputStream;

/** The heap dumper that HeapWalkerFeature installs; writing the dump format is in no part of this tree. */
public final class HeapDumpContainer extends HeapDumper {

    @Override
    public void writeHeapDump(FileOutputStream heapDumpFileStream, boolean isIsolateCrashed) {
        throw new UnsupportedOperationException("the heap dump format writer is in no part of this tree");
    }

    @Override
    public void writeHeapDumpData(OutputTarget target, boolean isIsolateCrashed) {
        throw new UnsupportedOperationException("the heap dump format writer is in no part of this tree");
    }
}
