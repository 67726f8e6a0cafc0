// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.code;

public class SourceMapping {

    /**
     * Always 0 here, unlike the compiler's recorded offset.
     */
    public int getEndOffset() {
        return 0;
    }

    public int getStartOffset() {
        return 0;
    }

    private jdk.graal.compiler.graph.NodeSourcePosition sourcePosition;

    public jdk.graal.compiler.graph.NodeSourcePosition getSourcePosition() {
        return sourcePosition;
    }
}
