// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodeinfo;

public enum NodeCycles {
    /**
     * Only some of the compiler's values; it has more cycle counts.
     */
    CYCLES_IGNORED,
    CYCLES_0,
    CYCLES_UNKNOWN,
    CYCLES_2,
    CYCLES_1,
    CYCLES_1024;
}
