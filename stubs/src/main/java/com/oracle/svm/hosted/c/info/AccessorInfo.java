// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c.info;

import jdk.vm.ci.meta.JavaType;

public class AccessorInfo {
    public enum AccessorKind {
        GETTER,
        SETTER,
        ADDRESS
    }
    public AccessorInfo.AccessorKind getAccessorKind() { return null; }
    public JavaType getReturnType() { return null; }
    public JavaType getValueParameterType() { return null; }
}
