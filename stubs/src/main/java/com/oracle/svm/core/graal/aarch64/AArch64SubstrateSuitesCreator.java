// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.aarch64;

import jdk.graal.compiler.phases.tiers.CompilerConfiguration;

public class AArch64SubstrateSuitesCreator implements jdk.graal.compiler.phases.tiers.SuitesCreator {
    public AArch64SubstrateSuitesCreator(CompilerConfiguration arg0) {
    }

}
