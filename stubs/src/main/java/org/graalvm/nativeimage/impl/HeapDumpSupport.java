// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.impl;

import java.io.IOException;

/** The image's heap dumps, an image singleton: a request names the file the dump goes to. */
public interface HeapDumpSupport {
    void dumpHeap(String outputFile, boolean gcBeforeHeapDump) throws IOException;
}
