// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.amd64;

import jdk.graal.compiler.phases.tiers.CompilerConfiguration;

public class AMD64SubstrateSuitesCreator implements jdk.graal.compiler.phases.tiers.SuitesCreator {
    public AMD64SubstrateSuitesCreator(CompilerConfiguration arg0) {
    }

}
