package com.oracle.svm.enterprise.core;

import jdk.graal.compiler.lir.gen.LIRGeneratorTool;
import jdk.vm.ci.meta.Value;

/** The LIR generator of the enterprise backends, which can emit raw memory copies. */
public interface EnterpriseSubstrateLIRGeneratorTool extends LIRGeneratorTool {
    /**
     * Copies length elements of elementByteSize bytes from source to target; overlapping ranges
     * are allowed unless disjoint. A non-null CPU feature selects a copy checked for that feature
     * at run time.
     */
    void emitRawCopy(boolean disjoint, int elementByteSize, Value source, Value target, Value length, Enum<?> runtimeCheckedCPUFeature);
}
