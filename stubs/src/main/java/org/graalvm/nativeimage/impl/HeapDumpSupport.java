// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.impl;

import java.io.IOException;

/** Writes heap dumps of the running image; the builder installs one as an image singleton. */
public interface HeapDumpSupport {
    void dumpHeap(String outputFile, boolean gcBeforeHeapDump) throws IOException;
}
