// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases;

/** A phase that runs once, as part of another phase. */
public class SingleRunSubphase<T> extends BasePhase<T> {
}
