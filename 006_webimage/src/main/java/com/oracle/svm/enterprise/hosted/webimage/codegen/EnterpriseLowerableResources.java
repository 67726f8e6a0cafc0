/*
 * Registers the binary-load.js script as a lowerable resource bound to BinaryBootImageHeapLowerer,
 * with false as its third constructor argument.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen;

import com.oracle.svm.enterprise.hosted.webimage.codegen.heap.BinaryBootImageHeapLowerer;
import com.oracle.svm.hosted.webimage.codegen.LowerableResource;

@SuppressWarnings("RedundantSuppression")
public class EnterpriseLowerableResources {
    public static final LowerableResource BINARY_LOAD = new LowerableResource("binary-load.js", BinaryBootImageHeapLowerer.class, false);
}
