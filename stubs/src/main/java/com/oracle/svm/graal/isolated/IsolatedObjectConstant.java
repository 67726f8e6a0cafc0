// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.isolated;

import com.oracle.svm.core.graal.isolated.ClientHandle;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

/** An object of the client isolate as a constant of code compiled in the compiler isolate. */
public final class IsolatedObjectConstant implements JavaConstant {
    private final ClientHandle<?> handle;
    private final boolean compressed;

    public IsolatedObjectConstant(ClientHandle<?> handle, boolean compressed) {
        this.handle = handle;
        this.compressed = compressed;
    }

    public ClientHandle<?> getHandle() {
        return handle;
    }

    @Override
    public JavaKind getJavaKind() {
        return JavaKind.Object;
    }

    @Override
    public boolean isNull() {
        return handle.isNull();
    }

    @Override
    public boolean isDefaultForKind() {
        return isNull();
    }

    @Override
    public Object asBoxedPrimitive() {
        throw new IllegalArgumentException("not a primitive constant");
    }

    @Override
    public int asInt() {
        throw new IllegalArgumentException("not a primitive constant");
    }

    @Override
    public boolean asBoolean() {
        throw new IllegalArgumentException("not a primitive constant");
    }

    @Override
    public long asLong() {
        throw new IllegalArgumentException("not a primitive constant");
    }

    @Override
    public float asFloat() {
        throw new IllegalArgumentException("not a primitive constant");
    }

    @Override
    public double asDouble() {
        throw new IllegalArgumentException("not a primitive constant");
    }

    @Override
    public String toValueString() {
        return "client object" + (compressed ? " (compressed)" : "");
    }
}
