// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** A method the builder makes that allocates an object and runs one of its constructors. */
public class FactoryMethod {
    private final jdk.vm.ci.meta.ResolvedJavaType declaringClass;
    private final ResolvedJavaMethod targetConstructor;

    public FactoryMethod(jdk.vm.ci.meta.ResolvedJavaType declaringClass, ResolvedJavaMethod targetConstructor) {
        this.declaringClass = declaringClass;
        this.targetConstructor = targetConstructor;
    }

    /** The holder class the factory method is put in. */
    public jdk.vm.ci.meta.ResolvedJavaType getDeclaringClass() {
        return declaringClass;
    }

    public ResolvedJavaMethod getTargetConstructor() {
        return targetConstructor;
    }
}
