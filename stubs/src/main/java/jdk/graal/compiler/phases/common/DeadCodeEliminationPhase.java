// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common;

import jdk.graal.compiler.phases.Phase;

public class DeadCodeEliminationPhase extends Phase {
}
