// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.meta;

import jdk.vm.ci.meta.ResolvedJavaMethod;

public class MethodOffset {
    private final ResolvedJavaMethod method;
    private final Object permitsRewriteToPLT;

    public MethodOffset(ResolvedJavaMethod arg0, Object arg1) {
        this.method = arg0;
        this.permitsRewriteToPLT = arg1;
    }


    public ResolvedJavaMethod getMethod() {
        return method;
    }

    public Object permitsRewriteToPLT() {
        return permitsRewriteToPLT;
    }
}
