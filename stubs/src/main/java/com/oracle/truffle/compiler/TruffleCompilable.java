// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.compiler;

import jdk.vm.ci.meta.JavaConstant;

/** What the compiler compiles: a call target, seen as a constant of the compiled code. */
public interface TruffleCompilable {
    JavaConstant asJavaConstant();
}
