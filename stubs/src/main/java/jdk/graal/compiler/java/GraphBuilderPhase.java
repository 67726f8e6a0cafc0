// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.java;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.HighTierContext;

public class GraphBuilderPhase extends BasePhase<HighTierContext> {
}
