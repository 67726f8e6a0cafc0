// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.loop.phases;

import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

/** Unrolls loops partially; the compiler runs it. */
public class LoopPartialUnrollPhase extends BasePhase<CoreProviders> {
}
