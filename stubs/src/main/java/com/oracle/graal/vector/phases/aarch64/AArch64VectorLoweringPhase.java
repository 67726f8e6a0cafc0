// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.vector.phases.aarch64;

public class AArch64VectorLoweringPhase {
}
