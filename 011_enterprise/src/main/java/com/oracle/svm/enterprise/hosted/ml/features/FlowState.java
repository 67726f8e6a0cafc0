/*
 * Captures what the points-to analysis knows about one type flow as plain feature values: the set
 * of object types it may hold, plus three 0/1 flags for primitive, saturated and nullable.
 * Disabled and saturated flows both end with an empty type set and the saturated flag at 1, so
 * that flag is what separates "unknown" from "no types".
 */
package com.oracle.svm.enterprise.hosted.ml.features;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.TypeFlow;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.graal.pointsto.typestate.TypeState;

import java.util.HashSet;
import java.util.Set;

public class FlowState {
    private final Set<AnalysisType> types;

    private final int primitive;

    private final int saturated;

    private final int nullable;

    /**
     * An empty state without any types or flags, used when there is no type flow.
     */
    public FlowState() {
        types = new HashSet<>();
        primitive = 0;
        saturated = 0;
        nullable = 0;
    }

    @SuppressWarnings("unchecked")
    public FlowState(TypeFlow<?> flow, BigBang bb) {
        if (!flow.isFlowEnabled()) {
            // a disabled flow is treated like a saturated one
            saturated = 1;
            types = new HashSet<>();
            nullable = 0;
        } else {
            var typeState = flow.getState();
            if (!flow.isSaturated()) {
                saturated = 0;
                types = collectTypes(bb, typeState);
            } else {
                saturated = 1;
                types = new HashSet<>();
            }
            // Nullability is read from the state even when the flow is saturated.
            nullable = typeState.canBeNull() ? 1 : 0;
        }
        // Set on every path, including disabled flows, and read from the flow itself rather than
        // from its state.
        primitive = flow.isPrimitiveFlow() ? 1 : 0;
    }

    private static Set<AnalysisType> collectTypes(BigBang bb, TypeState typeState) {
        var stateTypes = new HashSet<AnalysisType>();
        // A primitive state contributes no object types, so the set stays empty.
        if (!typeState.isPrimitive()) {
            for (var type : typeState.types(bb)) {
                stateTypes.add(type);
            }
        }
        return stateTypes;
    }

    public Set<AnalysisType> getTypes() {
        return types;
    }
}
