// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.runtime;

import com.oracle.truffle.compiler.TruffleCompiler;

/** The runtime that compiles call targets. */
public abstract class OptimizedTruffleRuntime {

    public abstract TruffleCompiler getTruffleCompiler(OptimizedCallTarget callTarget);
}
