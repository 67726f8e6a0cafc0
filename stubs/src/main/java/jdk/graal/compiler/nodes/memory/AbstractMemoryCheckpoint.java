// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.memory;

import jdk.graal.compiler.core.common.type.StampFactory;

import jdk.graal.compiler.nodes.AbstractStateSplit;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.spi.CanonicalizerTool;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;

public abstract class AbstractMemoryCheckpoint extends AbstractStateSplit {
    public static final NodeClass<AbstractMemoryCheckpoint> TYPE = NodeClass.create(AbstractMemoryCheckpoint.class);


    private MemoryKill lastLocationAccess;

    public MemoryKill getLastLocationAccess() {
        return lastLocationAccess;
    }

    public void setLastLocationAccess(MemoryKill lla) {
        this.lastLocationAccess = lla;
    }

    public boolean hasSideEffect() {
        return false;
    }

    public Node canonical(CanonicalizerTool tool) {
        return null;
    }
    @SuppressWarnings("unchecked")
    public AbstractMemoryCheckpoint(NodeClass arg0, Stamp arg1) {
        super(arg0, arg1);
    }
    public void updateUsagesInterface(MemoryKill arg0, MemoryKill arg1) {}
    /**
     * Does nothing in this stub, so no usage changes; the compiler's nodes move every usage over
     * to the replacement.
     */
    public void replaceAtUsages(Object arg0, Object arg1) {}
}
