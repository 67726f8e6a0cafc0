// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import java.util.Set;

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

    /** Whether this is the method as parsed rather than a variant of it; the stand-in makes no variants. */
    public boolean isOriginalMethod() {
        return true;
    }

    public boolean isRootMethod() {
        return rootMethod;
    }

    public boolean isEntryPoint() {
        return entryPoint;
    }

    /** The types of the parameters, the receiver first for an instance method. */
    public java.util.List<AnalysisType> toParameterList() {
        return java.util.List.of();
    }

    public boolean isReachable() {
        return false;
    }

    public boolean isInvoked() {
        return false;
    }

    /** The implementations of this method: without the analysis's type hierarchy, itself if it has a body. */
    public Set<AnalysisMethod> collectMethodImplementations(boolean includeInlinedMethods) {
        return isAbstract() ? Set.of() : Set.of(this);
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

    /** The method this analysis method stands for. */
    public ResolvedJavaMethod getWrapped() {
        return wrapped;
    }

    protected boolean directRootMethod;

    /** Whether the method was registered as a root of the analysis itself. */
    public boolean isDirectRootMethod() {
        return directRootMethod;
    }
}
