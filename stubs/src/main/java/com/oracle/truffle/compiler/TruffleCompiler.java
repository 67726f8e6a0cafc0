// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.compiler;

/** Compiles call targets. */
public interface TruffleCompiler {
}
