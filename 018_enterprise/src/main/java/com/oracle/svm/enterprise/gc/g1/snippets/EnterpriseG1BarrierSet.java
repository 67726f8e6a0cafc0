package com.oracle.svm.enterprise.gc.g1.snippets;

import jdk.graal.compiler.nodes.gc.G1BarrierSet;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

/** The G1 barriers of the image, for the object array type and the referent field it is given. */
public class EnterpriseG1BarrierSet extends G1BarrierSet {
    /**
     * Both arguments are passed unchanged to G1BarrierSet.
     */
    public EnterpriseG1BarrierSet(ResolvedJavaType objectArrayType, ResolvedJavaField referentField) {
        super(objectArrayType, referentField);
    }
}
