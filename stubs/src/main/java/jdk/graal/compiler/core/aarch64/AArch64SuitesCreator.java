// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.aarch64;

import jdk.graal.compiler.java.DefaultSuitesCreator;

import jdk.graal.compiler.phases.tiers.CompilerConfiguration;

public class AArch64SuitesCreator extends DefaultSuitesCreator {
    public AArch64SuitesCreator(CompilerConfiguration compilerConfiguration) {
        super(compilerConfiguration);
    }
}
