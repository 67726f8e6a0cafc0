// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.java;

import jdk.graal.compiler.phases.tiers.SuitesCreator;

import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.phases.tiers.CompilerConfiguration;

public class DefaultSuitesCreator implements SuitesCreator {

    /**
     * Gives null here, whereas the compiler makes a GraphBuilderPhase with the configuration.
     */
    protected GraphBuilderPhase createGraphBuilderPhase(GraphBuilderConfiguration graphBuilderConfiguration) {
        return null;
    }
    private final CompilerConfiguration compilerConfiguration;

    public DefaultSuitesCreator(CompilerConfiguration compilerConfiguration) {
        this.compilerConfiguration = compilerConfiguration;
    }
}
