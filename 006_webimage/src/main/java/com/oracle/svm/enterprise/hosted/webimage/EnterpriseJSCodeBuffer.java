/*
 * Code buffer for JS output that also holds one BinaryConstantData object, created with the buffer
 * and returned by the getter, so every caller of this buffer shares it.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import com.oracle.svm.enterprise.hosted.webimage.codegen.heap.BinaryConstantData;
import com.oracle.svm.hosted.webimage.JSCodeBuffer;

import jdk.graal.compiler.options.OptionValues;

public class EnterpriseJSCodeBuffer extends JSCodeBuffer {
    protected final BinaryConstantData binaryConstantData = new BinaryConstantData();

    public EnterpriseJSCodeBuffer(OptionValues options) {
        super(options);
    }

    public BinaryConstantData getBinaryConstantData() {
        return binaryConstantData;
    }
}
