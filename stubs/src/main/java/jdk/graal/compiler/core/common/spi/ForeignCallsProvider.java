// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.spi;

/** The foreign calls that compiled code may make. */
public interface ForeignCallsProvider {
}
