// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import com.oracle.graal.pointsto.infrastructure.DelegatingJavaMethod;
import java.util.Set;

import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.StructuredGraph;

import com.oracle.graal.pointsto.flow.MethodTypeFlow;

import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;

import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Signature;

import java.util.ArrayList;
import java.util.List;

/** A method as the analysis sees it: it wraps the host's JVMCI method. */
public class AnalysisMethod implements DelegatingJavaMethod {
    protected final MethodTypeFlow typeFlow = new MethodTypeFlow();
    protected boolean rootMethod;
    protected boolean entryPoint;
    protected int id;
    protected AnalysisUniverse universe;
    private boolean reachable;

    public AnalysisMethod(AnalysisUniverse universe, ResolvedJavaMethod wrapped, int id) {
        this.universe = universe;
        this.wrapped = wrapped;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public AnalysisType getDeclaringClass() {
        return universe.lookup(wrapped.getDeclaringClass());
    }

    /** The signature with its types resolved as the declaring class sees them. */
    @Override
    public ResolvedSignature<AnalysisType> getSignature() {
        Signature signature = wrapped.getSignature();
        ResolvedJavaType accessing = wrapped.getDeclaringClass();
        List<AnalysisType> parameters = new ArrayList<>();
        for (int i = 0; i < signature.getParameterCount(false); i++) {
            parameters.add(universe.lookup(signature.getParameterType(i, accessing).resolve(accessing)));
        }
        return ResolvedSignature.fromList(parameters, universe.lookup(signature.getReturnType(accessing).resolve(accessing)));
    }

    /** Marks the method as reachable, and so invoked, for the analysis, with the class that declares it. */
    public void registerAsReachable() {
        reachable = true;
        getDeclaringClass().registerAsReachable();
    }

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
        List<AnalysisType> parameters = new ArrayList<>();
        if (!isStatic()) {
            parameters.add(getDeclaringClass());
        }
        parameters.addAll(getSignature().toParameterList(null));
        return parameters;
    }

    public boolean isReachable() {
        return reachable;
    }

    /**
     * Same flag as reachability in this stub; the analysis tracks invoked apart from reachable.
     */
    public boolean isInvoked() {
        return reachable;
    }

    /** The implementations of this method: without the analysis's type hierarchy, itself if it has a body. */
    public Set<AnalysisMethod> collectMethodImplementations(boolean includeInlinedMethods) {
        return isAbstract() ? Set.of() : Set.of(this);
    }

    public boolean isImplementationInvoked() {
        return reachable && !isAbstract();
    }

    /** The calls the analysis found in the method: the invokes of its flows, in the order of its code. */
    public Iterable<? extends InvokeInfo> getInvokes() {
        return typeFlow.getFlows().stream().flatMap(graph -> java.util.Arrays.stream(graph.linearizedGraph)).filter(InvokeInfo.class::isInstance).map(InvokeInfo.class::cast).toList();
    }

    /**
     * Always null in this stub; the analysis decodes the graph it kept for the method.
     */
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

    @Override
    public boolean isInVirtualMethodTable(ResolvedJavaType resolved) {
        return wrapped.isInVirtualMethodTable(AnalysisUniverse.unwrap(resolved));
    }

    @Override
    public String toString() {
        return "AnalysisMethod<" + format("%H.%n(%p)") + ">";
    }
}
