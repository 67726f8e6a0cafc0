/*
 * Reports a FormalReturnTypeFlow under the fixed label Return, so neighbour lists tell return
 * flows apart only by id and by the method suffix that describeFlow adds.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.FormalReturnTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class FormalReturnFlowInfo extends FlowInfo<FormalReturnTypeFlow> {

    FormalReturnFlowInfo(FormalReturnTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        return "Return";
    }

    @Override
    public Map<String, Object> toMap(PointsToAnalysis analysis) {
        Map<String, Object> map = new HashMap<>();
        // graphRef() is dereferenced directly, so this flow must belong to a method graph or toMap
        // throws NullPointerException.
        map.put("method", flow.graphRef().getMethod().format("%H.%n(%p)"));
        map.put("context", flow.context() != null ? flow.context() : "_");
        getSourcePosition().ifPresent((p) -> map.put("src-position", p));
        map.put("typestate", getTypeState());
        map.put("uses", getUses(analysis));
        map.put("observers", getObservers(analysis));
        map.put("inputs", getInputs(analysis));
        map.put("saturated", flow.isSaturated());
        return map;
    }
}
