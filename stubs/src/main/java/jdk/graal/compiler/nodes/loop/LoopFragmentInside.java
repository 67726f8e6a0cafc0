// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.loop;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.iterators.NodeIterable;
import jdk.graal.compiler.nodes.cfg.HIRBlock;

/** The part of a loop inside its begin and exits. */
public class LoopFragmentInside {
    private final Loop loop;

    public LoopFragmentInside(Loop loop) {
        this.loop = loop;
    }

    /** The fixed nodes of the loop's blocks. */
    public NodeIterable<Node> nodes() {
        List<Node> nodes = new ArrayList<>();
        for (HIRBlock block : loop.getCFGLoop().getBlocks()) {
            block.getNodes().forEach(nodes::add);
        }
        return nodes::iterator;
    }
}
