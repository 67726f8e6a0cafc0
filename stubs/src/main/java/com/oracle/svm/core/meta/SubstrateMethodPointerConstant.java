// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.meta;

public class SubstrateMethodPointerConstant {
    public SubstrateMethodPointerConstant() {
    }

    private MethodPointer pointer;

    public SubstrateMethodPointerConstant(MethodPointer arg0) {
        this.pointer = arg0;
    }


    public MethodPointer pointer() {
        return pointer;
    }
}
