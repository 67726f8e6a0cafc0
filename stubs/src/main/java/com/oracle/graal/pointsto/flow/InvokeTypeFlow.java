// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.meta.AnalysisMethod;

import jdk.vm.ci.code.BytecodePosition;

/** A call site: its target, its actual parameters and return, and the graphs it was linked to. */
public class InvokeTypeFlow extends TypeFlow<BytecodePosition> implements com.oracle.graal.pointsto.meta.InvokeInfo {
    protected AnalysisMethod targetMethod;
    protected TypeFlow<?>[] actualParameters = new TypeFlow<?>[0];
    protected ActualReturnTypeFlow actualReturn;
    protected final Set<MethodFlowsGraph> callees = new LinkedHashSet<>();

    @Override
    public AnalysisMethod getTargetMethod() {
        return targetMethod;
    }

    @Override
    public BytecodePosition getPosition() {
        return source;
    }

    /** The methods of the graphs this call was linked to. */
    @Override
    public Iterable<AnalysisMethod> getAllCallees() {
        return callees.stream().map(MethodFlowsGraph::getMethod).toList();
    }

    public TypeFlow<?>[] getActualParameters() {
        return actualParameters;
    }

    public int actualParametersCount() {
        return actualParameters.length;
    }

    public TypeFlow<?> getActualParameter(int index) {
        return actualParameters[index];
    }

    public ActualReturnTypeFlow getActualReturn() {
        return actualReturn;
    }

    /** The older form, on the analysis by its general type. */
    public Collection<MethodFlowsGraph> getCalleesFlows(BigBang bb) {
        return getCalleesFlows((PointsToAnalysis) bb);
    }

    public Collection<MethodFlowsGraph> getCalleesFlows(PointsToAnalysis bb) {
        return callees;
    }
}
