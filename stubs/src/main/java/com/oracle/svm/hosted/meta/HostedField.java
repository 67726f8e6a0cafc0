// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.ResolvedJavaField;

/** A field as the image's compiler sees it; the JVMCI members are the host's. */
public abstract class HostedField implements ResolvedJavaField {

    public HostedType getDeclaringClass() {
        return null;
    }

    public boolean isStatic() {
        return false;
    }

    public JavaType getType() { return null; }
    public String getName() { return null; }
    public JavaKind getStorageKind() { return null; }
    public com.oracle.graal.pointsto.meta.AnalysisField wrapped;
    public JavaKind getJavaKind() { return null; }

    public com.oracle.graal.pointsto.meta.AnalysisField getWrapped() {
        return wrapped;
    }
}
