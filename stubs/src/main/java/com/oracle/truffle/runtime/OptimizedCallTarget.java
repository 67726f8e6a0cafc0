// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.runtime;

/** A call target that the runtime compiles when it is called often. */
public abstract class OptimizedCallTarget {
}
