// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.debug;

/** A named value that a compilation measures. */
public interface MetricKey {
    String getName();
}
