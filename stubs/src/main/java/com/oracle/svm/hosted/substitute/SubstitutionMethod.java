// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.substitute;

import jdk.vm.ci.meta.ResolvedJavaMethod;

public class SubstitutionMethod {
    public ResolvedJavaMethod getAnnotated() { return null; }
}
