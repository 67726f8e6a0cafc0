// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.phases;

import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

/** Global value numbering of the enterprise compiler. The compiler runs it. */
public class EnterpriseGVNPhase extends BasePhase<CoreProviders> {
}
