// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.debug;

/** A scope closed by try-with-resources, without a checked exception. */
public interface DebugCloseable extends AutoCloseable {
    @Override
    void close();
}
