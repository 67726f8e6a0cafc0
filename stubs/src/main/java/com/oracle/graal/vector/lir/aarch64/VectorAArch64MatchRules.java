// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.lir.aarch64;

import jdk.graal.compiler.core.gen.NodeMatchRules;

/** The vector match rules of AArch64. */
public class VectorAArch64MatchRules extends NodeMatchRules {
}
