// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.common;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class FixReadsPhase extends BasePhase<CoreProviders> {
}
