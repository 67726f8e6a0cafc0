// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.phases;

public class EconomyLowTier extends jdk.graal.compiler.phases.PhaseSuite<jdk.graal.compiler.phases.tiers.LowTierContext> {
}
