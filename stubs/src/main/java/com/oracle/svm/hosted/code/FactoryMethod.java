// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.code;

import jdk.vm.ci.meta.ResolvedJavaMethod;

public class FactoryMethod {

    public Object getDeclaringClass() {
        return null;
    }

    public ResolvedJavaMethod getTargetConstructor() {
        return null;
    }
}
