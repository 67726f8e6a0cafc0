// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.c;

import com.oracle.svm.hosted.c.info.ElementInfo;
import jdk.vm.ci.meta.ResolvedJavaType;

public class NativeLibraries {
    public ElementInfo findElementInfo(ResolvedJavaType arg0) { return null; }
}
