package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.pointsto.flow.InvokeTypeFlow;
import com.oracle.graal.pointsto.flow.TypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.meta.AnalysisUniverse;
import com.oracle.graal.pointsto.meta.InvokeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Class is used to store the information necessary to create the features for an Invoke that is
 * used in the ML feature collection process at the Points-To Analysis stage.
 */
public class MethodInvokeMLInfo {

    /**
     * The method that is being invoked.
     */
    private ResolvedJavaMethod method;
    /**
     * The invoke's 'this' parameter.
     */
    private TypeFlowInfo receiver;
    /**
     * All implementation methods for the receiver.
     */
    private Map<AnalysisType, AnalysisMethod> reachableImplementations;
    /**
     * The invoke's non-receiver parameters, keyed by their 1-based position.
     */
    private Map<Integer, TypeFlowInfo> parameters;

    /**
     * The call chain for the invoke.
     */
    private List<ResolvedJavaMethod> callChainMethods;
    /**
     * The call chain BCIs for the invoke.
     */
    private List<Integer> callChainBCIs;

    public MethodInvokeMLInfo(InvokeInfo invoke, AnalysisUniverse universe) {
        InvokeTypeFlow invokeTF = (InvokeTypeFlow) invoke;
        this.method = invokeTF.getTargetMethod();
        int pIndex;

        // method invoke receiver
        if (!invoke.getTargetMethod().isStatic()) {
            // Slot 0 holds the receiver for instance calls and is kept apart from the parameter
            // map.
            this.receiver = getTypeFlowInfo(invokeTF.getActualParameter(0), universe);
            this.reachableImplementations = new HashMap<>();
            for (AnalysisType type : this.receiver.getComputedTypes()) {
                // Maps each type reachable at the receiver to the method it resolves the target
                // to.
                this.reachableImplementations.put(type, type.resolveConcreteMethod(this.method));
            }
            pIndex = 1;
        } else {
            this.receiver = null;
            this.reachableImplementations = null;
            pIndex = 0;
        }

        // method invoke parameters
        this.parameters = new HashMap<>();
        for (int i = pIndex; i < invokeTF.actualParametersCount(); i++) {
            // Parameter keys always start at 1; for a static call slot 0 becomes key 1, and for an
            // instance call slot 1 keeps key 1.
            this.parameters.put(i + (pIndex == 0 ? 1 : 0), getTypeFlowInfo(invokeTF.getActualParameter(i), universe));
        }

        // call chain
        BytecodePosition curr = invokeTF.getSource();
        this.callChainMethods = new ArrayList<>();
        this.callChainBCIs = new ArrayList<>();
        // Walks from the innermost inlined position out through its callers, so index 0 is the
        // invoke site itself.
        while (curr != null) {
            this.callChainMethods.add(curr.getMethod());
            this.callChainBCIs.add(curr.getBCI());
            curr = curr.getCaller();
        }
    }

    /**
     * Creates a <code>TypeFlowInfo</code> for the given <code>TypeFlow</code> instance.
     *
     * @param param the current <code>TypeFlow</code>
     * @param universe The universe for the current analysis phase
     * @return The <code>TypeFlowInfo</code>
     */
    private static TypeFlowInfo getTypeFlowInfo(TypeFlow<?> param, AnalysisUniverse universe) {
        // A missing type flow still gives an empty TypeFlowInfo, so every parameter position has
        // an entry.
        if (param != null) {
            return new TypeFlowInfo(param, universe.getBigbang());
        } else {
            return new TypeFlowInfo();
        }
    }
}
