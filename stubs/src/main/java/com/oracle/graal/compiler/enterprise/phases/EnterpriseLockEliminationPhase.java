// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.phases;

import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

/** Removes locks that escape analysis shows are not needed. The compiler runs it. */
public class EnterpriseLockEliminationPhase extends BasePhase<CoreProviders> {
}
