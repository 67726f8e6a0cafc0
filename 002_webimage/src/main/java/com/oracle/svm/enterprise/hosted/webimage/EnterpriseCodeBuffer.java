/*
 * A JavaScript code buffer that also carries an ObjectDataLayout. The layout is created once per
 * buffer and exposed through getHeap, so all code using one buffer shares the same layout.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.svm.enterprise.hosted.webimage.codegen.heap.ObjectDataLayout;
import com.oracle.svm.hosted.webimage.JSCodeBuffer;

import jdk.graal.compiler.options.OptionValues;

public class EnterpriseCodeBuffer extends JSCodeBuffer {
    protected final ObjectDataLayout heap = new ObjectDataLayout();

    public EnterpriseCodeBuffer(OptionValues options) {
        super(options);
    }

    public ObjectDataLayout getHeap() {
        return heap;
    }
}
