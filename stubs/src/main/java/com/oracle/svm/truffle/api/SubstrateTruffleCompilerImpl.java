// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.truffle.api;

import jdk.graal.compiler.truffle.compiler.TruffleCompilerConfiguration;

/** The image's Truffle compiler, made from a compiler configuration. */
public class SubstrateTruffleCompilerImpl implements SubstrateTruffleCompiler {

    private final TruffleCompilerConfiguration config;

    public SubstrateTruffleCompilerImpl(TruffleCompilerConfiguration config) {
        this.config = config;
    }
}
