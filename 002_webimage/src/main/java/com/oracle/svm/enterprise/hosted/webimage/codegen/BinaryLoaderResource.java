/*
 * Holds the one binary-load.js resource, tied to BinaryHeapLowerer, that EnterpriseJSCodeGen
 * lowers when a binary heap format is enabled.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen;

import com.oracle.svm.enterprise.hosted.webimage.codegen.heap.BinaryHeapLowerer;
import com.oracle.svm.hosted.webimage.codegen.LowerableResource;

public class BinaryLoaderResource {
    public static final LowerableResource binaryLoad = new LowerableResource("binary-load.js", BinaryHeapLowerer.class, false);
}
