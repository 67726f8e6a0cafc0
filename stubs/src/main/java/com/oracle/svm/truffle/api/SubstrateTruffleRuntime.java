// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.truffle.api;

import com.oracle.svm.truffle.TruffleSupport;
import com.oracle.truffle.runtime.OptimizedCallTarget;
import com.oracle.truffle.runtime.OptimizedTruffleRuntime;
import org.graalvm.nativeimage.ImageSingletons;

/** The image's Truffle runtime: its compiler comes from the installed {@link TruffleSupport}. */
public class SubstrateTruffleRuntime extends OptimizedTruffleRuntime {

    private SubstrateTruffleCompiler compiler;

    @Override
    public synchronized SubstrateTruffleCompiler getTruffleCompiler(OptimizedCallTarget callTarget) {
        if (compiler == null) {
            compiler = ImageSingletons.lookup(TruffleSupport.class).createTruffleCompiler(this);
        }
        return compiler;
    }
}
