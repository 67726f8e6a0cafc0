// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.flow;

/** All instantiated objects of a type. */
public class AllInstantiatedTypeFlow extends TypeFlow<Object> {
    public AllInstantiatedTypeFlow(com.oracle.graal.pointsto.meta.AnalysisType declaredType) {
        this.declaredType = declaredType;
    }
}
