// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir.phases;

/** The phases of the LIR stages of a compilation. */
public class LIRSuites {
}
