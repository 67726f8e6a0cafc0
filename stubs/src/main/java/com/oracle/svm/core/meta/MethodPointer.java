// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.meta;

import org.graalvm.nativeimage.c.function.CFunctionPointer;
import org.graalvm.word.ComparableWord;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** The address of a method's compiled code, known once the image is laid out. */
public class MethodPointer implements CFunctionPointer {
    public MethodPointer(ResolvedJavaMethod method) {
        this(method, null);
    }

    @Override
    public long rawValue() {
        throw new UnsupportedOperationException("method addresses exist only in a built image");
    }

    @Override
    public boolean isNull() {
        return method == null;
    }

    @Override
    public boolean isNonNull() {
        return method != null;
    }

    @Override
    public boolean equal(ComparableWord val) {
        return val == this;
    }

    @Override
    public boolean notEqual(ComparableWord val) {
        return val != this;
    }

    private final ResolvedJavaMethod method;
    private final Object permitsRewriteToPLT;

    public MethodPointer(ResolvedJavaMethod arg0, Object arg1) {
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
