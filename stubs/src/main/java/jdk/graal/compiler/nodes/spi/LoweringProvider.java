// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

import jdk.vm.ci.code.TargetDescription;

/** Lowers the nodes for a target. */
public interface LoweringProvider {
    TargetDescription getTarget();
}
