// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.truffle;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.truffle.api.SubstrateTruffleCompiler;
import com.oracle.svm.truffle.api.SubstrateTruffleCompilerImpl;
import com.oracle.svm.truffle.api.SubstrateTruffleRuntime;
import com.oracle.truffle.runtime.BackgroundCompileQueue;
import jdk.graal.compiler.truffle.compiler.TruffleCompilerConfiguration;

/** Makes the image's Truffle compiler and compile queue; the installed instance is a singleton. */
public class TruffleSupport {

    public SubstrateTruffleCompiler createTruffleCompiler(SubstrateTruffleRuntime runtime) {
        return new SubstrateTruffleCompilerImpl(createSubstrateTruffleCompilerConfig(runtime, "community"));
    }

    public BackgroundCompileQueue createBackgroundCompileQueue(SubstrateTruffleRuntime runtime) {
        return new BackgroundCompileQueue(runtime);
    }

    /** The compiler configuration of the given name. */
    protected TruffleCompilerConfiguration createSubstrateTruffleCompilerConfig(SubstrateTruffleRuntime runtime, String compilerConfigurationName) {
        // Both arguments are ignored in this stub, and every call gives a new default
        // configuration, unlike the builder's.
        return new TruffleCompilerConfiguration();
    }

    /** Whether compilations run in isolates of their own. */
    public static boolean isIsolatedCompilation() {
        return SubstrateOptions.shouldCompileInIsolates();
    }
}
