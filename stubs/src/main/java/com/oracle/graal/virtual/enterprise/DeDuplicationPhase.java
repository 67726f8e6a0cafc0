// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.virtual.enterprise;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class DeDuplicationPhase extends BasePhase<CoreProviders> {
    public DeDuplicationPhase(Object arg0) { }
}
