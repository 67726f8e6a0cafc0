// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.memory.MemoryKill;
import jdk.graal.compiler.nodes.spi.CanonicalizerTool;
import jdk.graal.compiler.nodes.spi.SimplifierTool;
import jdk.graal.compiler.nodes.spi.VirtualizerTool;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

/** A fixed node with side effects, after which execution can resume. */
public abstract class AbstractStateSplit extends FixedWithNextNode {
    protected FrameState stateAfter;

    protected AbstractStateSplit(NodeClass<? extends AbstractStateSplit> c, Stamp stamp) {
        super(c, stamp);
    }

    /** The state execution resumes in after this node. */
    public FrameState stateAfter() {
        return stateAfter;
    }

    public void setStateAfter(FrameState x) {
        this.stateAfter = x;
    }

    private MemoryKill lastLocationAccess;

    public MemoryKill getLastLocationAccess() {
        return lastLocationAccess;
    }

    public void setLastLocationAccess(MemoryKill lla) {
        this.lastLocationAccess = lla;
    }

    public void virtualize(VirtualizerTool tool) {
    }

    public Node canonical(CanonicalizerTool tool) {
        return null;
    }

    public void simplify(SimplifierTool tool) {
    }
}
