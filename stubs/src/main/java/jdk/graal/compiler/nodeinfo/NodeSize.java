// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodeinfo;

public enum NodeSize {
    /**
     * Only some of the compiler's sizes; it has more.
     */
    SIZE_IGNORED(0),
    SIZE_0(0),
    SIZE_UNKNOWN(0),
    SIZE_256(256),
    SIZE_512(512),
    SIZE_128(128),
    SIZE_1(1),
    SIZE_4(4),
    SIZE_1024(1024);

    /** The size the estimate counts for a node of this size; ignored and unknown sizes count nothing. */
    public final int value;

    NodeSize(int value) {
        this.value = value;
    }
}
