// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.truffle.isolated;

import com.oracle.svm.core.graal.isolated.CompilerIsolateThread;
import com.oracle.svm.graal.isolated.IsolatedGraalUtils;
import com.oracle.svm.truffle.api.SubstrateTruffleCompiler;
import com.oracle.svm.truffle.api.SubstrateTruffleCompilerImpl;
import org.graalvm.nativeimage.Isolates;

/** A Truffle compiler that compiles in a compiler isolate: one new isolate per compilation. */
public class IsolateAwareTruffleCompiler implements SubstrateTruffleCompiler {

    protected final SubstrateTruffleCompilerImpl delegate;

    public IsolateAwareTruffleCompiler(SubstrateTruffleCompilerImpl delegate) {
        this.delegate = delegate;
    }

    protected CompilerIsolateThread beforeCompilation() {
        return IsolatedGraalUtils.createCompilationIsolate();
    }

    protected void afterCompilation(CompilerIsolateThread context) {
        Isolates.tearDownIsolate(context);
    }

    protected void tearDownIsolateOnShutdown() {
    }

    /** Lets the compiler isolate release what it holds before its thread goes away. */
    protected static void compilerIsolateThreadShutdown(CompilerIsolateThread context) {
    }
}
