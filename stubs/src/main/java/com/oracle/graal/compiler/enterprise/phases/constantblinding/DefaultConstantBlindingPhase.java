// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise.phases.constantblinding;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class DefaultConstantBlindingPhase extends BasePhase<CoreProviders> {
    public DefaultConstantBlindingPhase(boolean arg0) { }
}
