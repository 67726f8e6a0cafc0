// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodeinfo;

public class Verbosity {

    /** How much of a node or block its description shows: its id, its name, or more. */
    public static final Verbosity Id = new Verbosity();
    public static final Verbosity Name = new Verbosity();
    public static final Verbosity Short = new Verbosity();
    public static final Verbosity Long = new Verbosity();
}
