// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import com.oracle.graal.pointsto.flow.MethodTypeFlow;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** A method as the analysis sees it; the JVMCI members are the host's. */
public abstract class AnalysisMethod implements ResolvedJavaMethod {
    protected final MethodTypeFlow typeFlow = new MethodTypeFlow();
    protected boolean rootMethod;
    protected boolean entryPoint;

    public MethodTypeFlow getTypeFlow() {
        return typeFlow;
    }

    public boolean isRootMethod() {
        return rootMethod;
    }

    public boolean isEntryPoint() {
        return entryPoint;
    }
}
