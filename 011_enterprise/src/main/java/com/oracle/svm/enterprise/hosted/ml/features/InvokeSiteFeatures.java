/*
 * Records the features of one call site from its invoke type flow: the declared target, the flow
 * state of the receiver and of each argument, the concrete method each possible receiver type
 * dispatches to, and the chain of inlined caller positions. All of this is computed in the
 * constructor. Static targets leave the receiver state and the dispatch map null.
 */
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

public class InvokeSiteFeatures {
    private ResolvedJavaMethod targetMethod;

    private FlowState receiverState;

    private Map<AnalysisType, AnalysisMethod> receiverMethods;

    private Map<Integer, FlowState> argumentStates;

    private List<ResolvedJavaMethod> callerMethods;

    private List<Integer> callerBcis;

    public InvokeSiteFeatures(InvokeInfo invokeInfo, AnalysisUniverse aUniverse) {
        // The cast requires the invoke info to be an InvokeTypeFlow; any other implementation
        // throws ClassCastException.
        InvokeTypeFlow typeFlow = (InvokeTypeFlow) invokeInfo;

        targetMethod = typeFlow.getTargetMethod();

        int startIndex;
        if (!invokeInfo.getTargetMethod().isStatic()) {
            receiverState = flowState(typeFlow.getActualParameter(0), aUniverse);

            receiverMethods = new HashMap<>();
            // Keys are the receiver types seen by the analysis; a saturated or disabled receiver
            // has no types, so the map stays empty.
            for (var type : receiverState.getTypes()) {
                var dispatchMethod = type.resolveConcreteMethod(targetMethod);
                receiverMethods.put(type, dispatchMethod);
            }

            startIndex = 1;
        } else {
            receiverState = null;
            receiverMethods = null;
            startIndex = 0;
        }

        argumentStates = new HashMap<>();
        for (int i = startIndex; i < typeFlow.actualParametersCount(); i++) {
            TypeFlow<?> param = typeFlow.getActualParameter(i);
            // Arguments are keyed so the first real argument is always 1. For an instance call,
            // parameter 0 is the receiver, so i runs from 1 with offset 0. For a static call with
            // two parameters, i = 0 and 1 become keys 1 and 2.
            int offset = startIndex == 0 ? 1 : 0;
            argumentStates.put(i + offset, flowState(param, aUniverse));
        }

        BytecodePosition bytecodePosition = typeFlow.getSource();
        callerMethods = new ArrayList<>();
        callerBcis = new ArrayList<>();
        // Walks outward through the inlining chain, so index 0 of the two parallel lists is the
        // invoke's own position and later entries are its callers with their bcis.
        while (bytecodePosition != null) {
            callerMethods.add(bytecodePosition.getMethod());
            callerBcis.add(bytecodePosition.getBCI());
            bytecodePosition = bytecodePosition.getCaller();
        }
    }

    /**
     * A missing parameter flow becomes an empty state with all flags at 0, so every argument index
     * still gets an entry.
     */
    private static FlowState flowState(TypeFlow<?> flow, AnalysisUniverse aUniverse) {
        if (flow != null) {
            return new FlowState(flow, aUniverse.getBigbang());
        } else {
            return new FlowState();
        }
    }
}
