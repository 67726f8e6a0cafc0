// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted;

import java.util.function.Supplier;

import com.oracle.svm.hosted.code.CEntryPointData;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** The method the image starts in, and how C enters it. */
public class MainEntryPoint {
    private final ResolvedJavaMethod method;
    private final Object entryPointData;

    public MainEntryPoint(ResolvedJavaMethod arg0, Object arg1) {
        this.method = arg0;
        this.entryPointData = arg1;
    }

    public MainEntryPoint(ResolvedJavaMethod method, Supplier<CEntryPointData> entryPointData) {
        this(method, (Object) entryPointData);
    }
}
