// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.lir.riscv64;

import jdk.graal.compiler.core.gen.NodeMatchRules;

/** The vector match rules of RISCV64. */
public class VectorRISCV64MatchRules extends NodeMatchRules {
}
