// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.debug;

/** A metric that counts. */
public interface CounterKey extends MetricKey {
}
