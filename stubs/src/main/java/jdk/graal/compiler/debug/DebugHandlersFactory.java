// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.debug;

/** Makes the handlers that dump and log what the compiler does. */
public interface DebugHandlersFactory {
}
