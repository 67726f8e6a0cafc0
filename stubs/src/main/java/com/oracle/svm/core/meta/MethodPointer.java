// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.meta;

public class MethodPointer {

    public Object getMethod() {
        return null;
    }

    public Object permitsRewriteToPLT() {
        return null;
    }
}
