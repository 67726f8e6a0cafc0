// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.StructuredGraph;

import com.oracle.graal.pointsto.flow.MethodTypeFlow;

import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** A method as the analysis sees it; the JVMCI members are the host's. */
public abstract class AnalysisMethod implements ResolvedJavaMethod {
    protected final MethodTypeFlow typeFlow = new MethodTypeFlow();
    protected boolean rootMethod;
    protected boolean entryPoint;
    protected int id;

    public int getId() {
        return id;
    }

    @Override
    public abstract AnalysisType getDeclaringClass();

    @Override
    public abstract ResolvedSignature<AnalysisType> getSignature();

    public MethodTypeFlow getTypeFlow() {
        return typeFlow;
    }

    public boolean isRootMethod() {
        return rootMethod;
    }

    public boolean isEntryPoint() {
        return entryPoint;
    }

    public Object toParameterList() {
        return null;
    }

    public boolean isReachable() {
        return false;
    }

    public boolean isInvoked() {
        return false;
    }

    public boolean isImplementationInvoked() {
        return false;
    }

    public Iterable<? extends InvokeInfo> getInvokes() {
        return null;
    }

    public StructuredGraph decodeAnalyzedGraph(DebugContext arg0, Object arg1) {
        return null;
    }

    public int getQualifiedName() {
        return 0;
    }
    public ResolvedJavaMethod wrapped;
}
