// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.phases.aarch64;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.LowTierContext;

public class AArch64VectorLoweringPhase extends BasePhase<LowTierContext> {
}
