// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c.info;

import jdk.vm.ci.meta.JavaType;

/** A Java method that reads, writes or takes the address of a C element. */
public class AccessorInfo extends ElementInfo {
    public enum AccessorKind {
        GETTER,
        SETTER,
        ADDRESS
    }

    private final AccessorKind accessorKind;
    private final JavaType returnType;
    private final JavaType valueParameterType;

    public AccessorInfo(String name, AccessorKind accessorKind, JavaType returnType, JavaType valueParameterType) {
        super(name);
        this.accessorKind = accessorKind;
        this.returnType = returnType;
        this.valueParameterType = valueParameterType;
    }

    public AccessorKind getAccessorKind() {
        return accessorKind;
    }

    public JavaType getReturnType() {
        return returnType;
    }

    /** The type of the value a setter writes. */
    public JavaType getValueParameterType() {
        return valueParameterType;
    }
}
