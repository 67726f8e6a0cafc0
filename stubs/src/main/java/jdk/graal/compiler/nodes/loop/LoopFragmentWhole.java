// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.loop;

import jdk.graal.compiler.nodes.FixedNode;

/** A whole loop, which can be duplicated. */
public class LoopFragmentWhole {
    private final Loop loop;

    public LoopFragmentWhole(Loop loop) {
        this.loop = loop;
    }

    /** Where control enters the loop. */
    public FixedNode entryPoint() {
        return loop.entryPoint();
    }

    /** A copy of the loop in the same graph; copying the loop's nodes is the compiler's work. */
    public LoopFragmentWhole duplicate() {
        throw new UnsupportedOperationException("loops are duplicated by the compiler");
    }
}
