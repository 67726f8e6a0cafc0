/*
 * Report node for the all-synchronized flow. Its label is a constant, so every such flow reads the
 * same in neighbour names. Its debug map holds neighbours, type state and saturation, but no
 * method, context or declared type.
 */
package com.oracle.graal.pointsto.report;

import com.oracle.graal.pointsto.BigBang;
import com.oracle.graal.pointsto.flow.AllSynchronizedTypeFlow;

import java.util.HashMap;
import java.util.Map;

public class AllSynchronizedFlowNode extends TypeFlowNode<AllSynchronizedTypeFlow> {

    AllSynchronizedFlowNode(AllSynchronizedTypeFlow flow, boolean closeToAllInstantiated) {
        super(flow, closeToAllInstantiated);
    }

    @Override
    public String describe() {
        return "AllSynchronized";
    }

    @Override
    public Map<String, Object> toDebugMap(BigBang bb) {
        Map<String, Object> map = new HashMap<>();
        map.put("uses", getUses(bb));
        map.put("observers", getObservers(bb));
        map.put("inputs", getInputs(bb));
        map.put("typestate", getTypeState());
        map.put("saturated", flow.isSaturated());

        return map;
    }

}
