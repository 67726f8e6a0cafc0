// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.heap;

import jdk.vm.ci.meta.JavaConstant;

/** An object of the image heap as the analysis snapshots it; the hosted object it was made from, if any. */
public class ImageHeapConstant implements JavaConstant {
    private final JavaConstant hostedObject;

    public ImageHeapConstant(JavaConstant hostedObject) {
        this.hostedObject = hostedObject;
    }

    public JavaConstant getHostedObject() {
        return hostedObject;
    }

    /* An image heap object is an object constant: never null and not a primitive. */

    @Override
    public jdk.vm.ci.meta.JavaKind getJavaKind() {
        return jdk.vm.ci.meta.JavaKind.Object;
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public boolean isDefaultForKind() {
        return false;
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
        return getClass().getSimpleName();
    }
}
