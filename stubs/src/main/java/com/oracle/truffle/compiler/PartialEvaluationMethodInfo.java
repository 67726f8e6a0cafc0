// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.compiler;

/** How partial evaluation treats a method (inlining, explosion, boundaries), as the compiler reads it. */
public final class PartialEvaluationMethodInfo {
}
