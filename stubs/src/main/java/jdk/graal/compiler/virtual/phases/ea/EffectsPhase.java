// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.virtual.phases.ea;

import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.nodes.spi.CoreProviders;

public class EffectsPhase extends BasePhase<CoreProviders> {

    public static class Closure {
    }
}
