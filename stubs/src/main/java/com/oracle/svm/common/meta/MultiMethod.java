// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.common.meta;

import jdk.vm.ci.meta.ResolvedJavaMethod;

public interface MultiMethod {
    static boolean isDeoptTarget(ResolvedJavaMethod arg0) { return false; }
}
