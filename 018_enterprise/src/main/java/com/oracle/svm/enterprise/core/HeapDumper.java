/*
 * Abstract heap dumper reached through the image singleton registry; a subclass writes dumps
 * either to a file stream or to an output target.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.enterprise.core.heapdump.OutputTarget;

import java.io.FileOutputStream;
import java.io.IOException;

import org.graalvm.nativeimage.ImageSingletons;

public abstract class HeapDumper {
    public abstract void writeHeapDump(FileOutputStream heapDumpFileStream, boolean isIsolateCrashed) throws IOException;

    public abstract void writeHeapDumpData(OutputTarget target, boolean isIsolateCrashed) throws IOException;

    /**
     * Only looks up the registered implementation; nothing here creates one.
     */
    public static HeapDumper getInstance() {
        return ImageSingletons.lookup(HeapDumper.class);
    }
}
