// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.JavaType;

public class HostedField {

    public Object getDeclaringClass() {
        return null;
    }

    public boolean isStatic() {
        return false;
    }

    public Object format(String arg0) {
        return null;
    }
    public JavaType getType() { return null; }
    public boolean hasLocation() { return false; }
    public Object getName() { return null; }
    public JavaKind getStorageKind() { return null; }
    public Object getLocation() { return null; }
    public JavaConstant readValue(Object arg0) { return null; }
    public com.oracle.graal.pointsto.meta.AnalysisField wrapped;
    public JavaKind getJavaKind() { return null; }
}
