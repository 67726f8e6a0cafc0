// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.meta;

import jdk.vm.ci.meta.ResolvedJavaMethod;

public class MethodPointer {
    public MethodPointer(ResolvedJavaMethod arg0, Object arg1) {
    }


    public ResolvedJavaMethod getMethod() {
        return null;
    }

    public Object permitsRewriteToPLT() {
        return null;
    }
}
