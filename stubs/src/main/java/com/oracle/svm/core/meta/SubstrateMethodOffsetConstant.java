// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.meta;

public class SubstrateMethodOffsetConstant {
    public SubstrateMethodOffsetConstant() {
    }

    private MethodOffset offset;

    public SubstrateMethodOffsetConstant(MethodOffset arg0) {
        this.offset = arg0;
    }


    public MethodOffset offset() {
        return offset;
    }
}
