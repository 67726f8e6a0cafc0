// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.debug;

/** An indentation level of the debug log, undone when closed. */
public class Indent implements AutoCloseable {
    @Override
    public void close() {
    }
}
