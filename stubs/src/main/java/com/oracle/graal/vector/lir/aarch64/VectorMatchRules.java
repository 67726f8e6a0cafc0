// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.lir.aarch64;

import jdk.graal.compiler.lir.gen.LIRGeneratorTool;

public class VectorMatchRules {
    public VectorMatchRules(LIRGeneratorTool arg0) { }
}
