// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import jdk.vm.ci.meta.ResolvedJavaMethod;

public class MainEntryPoint {
    public MainEntryPoint(ResolvedJavaMethod arg0, Object arg1) {
    }

}
