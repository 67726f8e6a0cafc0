// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.extended.GuardingNode;

/** The merge where a loop begins: its entry and the back edges meet here. */
public class LoopBeginNode extends AbstractMergeNode {
    public static final NodeClass<LoopBeginNode> TYPE = NodeClass.create(LoopBeginNode.class);

    private GuardingNode overflowGuard;
    private double loopFrequency = 1.0;
    private boolean stripMinedInner;
    private boolean stripMinedOuter;

    public LoopBeginNode() {
        super(TYPE, StampFactory.forVoid());
    }

    /**
     * Never set in this stub, so both strip-mined checks give false.
     */
    public boolean isAnyStripMinedOuter() {
        return stripMinedOuter;
    }

    public boolean isAnyStripMinedInner() {
        return stripMinedInner;
    }

    /** How often the loop body runs for each entry of the loop. */
    public double loopFrequency() {
        return loopFrequency;
    }

    /** A loop that is entered through one forward end. */
    public boolean isSimpleLoop() {
        return forwardEnds.size() == 1;
    }

    /** The guard that checks that the loop's counter does not overflow. */
    public void setOverflowGuard(GuardingNode overflowGuard) {
        this.overflowGuard = overflowGuard;
    }
}
