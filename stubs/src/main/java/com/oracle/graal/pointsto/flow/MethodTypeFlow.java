// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The flow graphs of one method, one for each context it was analysed in. */
public class MethodTypeFlow {
    protected final List<MethodFlowsGraph> flows = new ArrayList<>();

    public Collection<MethodFlowsGraph> getFlows() {
        return flows;
    }

    public boolean flowsGraphCreated() {
        return !flows.isEmpty();
    }

    /** The graph of the method: the analysis has one context, so the method has at most one graph. */
    public MethodFlowsGraph getMethodFlowsGraph() {
        return flows.isEmpty() ? null : flows.get(0);
    }
}
