// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.loops.enterprise;

import jdk.graal.compiler.nodes.spi.LoopsDataProvider;

/** The loop data of the enterprise compiler's loop phases. */
public class EnterpriseLoopsDataProvider implements LoopsDataProvider {
}
