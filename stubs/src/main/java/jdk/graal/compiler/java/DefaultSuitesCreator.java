// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.java;

import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.tiers.CompilerConfiguration;

public class DefaultSuitesCreator {

    protected GraphBuilderPhase createGraphBuilderPhase(GraphBuilderConfiguration graphBuilderConfiguration) {
        return null;
    }
    public DefaultSuitesCreator(CompilerConfiguration arg0) { }
}
