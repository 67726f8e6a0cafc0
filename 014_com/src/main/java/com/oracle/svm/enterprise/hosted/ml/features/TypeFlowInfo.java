/*
 * Summarises one points-to type flow as a set of computed types and three flags stored as 0 or 1.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.TypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.typestate.TypeState;

import java.util.HashSet;
import java.util.Set;

public class TypeFlowInfo {
    private final Set<AnalysisType> computedTypes;
    private final int primitive;
    private final int saturated;
    private final int canBeNull;

    /**
     * The empty summary has no types, and every flag is 0.
     */
    public TypeFlowInfo() {
        this.computedTypes = new HashSet<>();
        this.primitive = 0;
        this.saturated = 0;
        this.canBeNull = 0;
    }

    public TypeFlowInfo(TypeFlow<?> flow, BigBang bb) {
        // A disabled flow is treated as saturated, with no types and canBeNull 0, without reading
        // its state.
        if (flow.isFlowEnabled()) {
            TypeState flowState = flow.getState();
            // A saturated enabled flow keeps an empty type set, but its state still decides
            // canBeNull.
            if (flow.isSaturated()) {
                this.saturated = 1;
                this.computedTypes = new HashSet<>();
            } else {
                this.saturated = 0;
                this.computedTypes = computeTypesFromState(bb, flowState);
            }
            this.canBeNull = flowState.canBeNull() ? 1 : 0;
        } else {
            this.saturated = 1;
            this.computedTypes = new HashSet<>();
            this.canBeNull = 0;
        }
        // The primitive flag comes from the flow itself, so it is set in every branch, including
        // for a disabled flow.
        this.primitive = flow.isPrimitiveFlow() ? 1 : 0;
    }

    private static Set<AnalysisType> computeTypesFromState(BigBang bb, TypeState flowState) {
        Set<AnalysisType> typesSet = new HashSet<>();
        // A primitive state yields an empty set rather than enumerating types.
        if (!flowState.isPrimitive()) {
            for (AnalysisType t : flowState.types(bb)) {
                typesSet.add(t);
            }
        }
        return typesSet;
    }

    public Set<AnalysisType> getComputedTypes() {
        return this.computedTypes;
    }
}
