// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;

public abstract class PhiNode extends FloatingNode {
    protected PhiNode(NodeClass<? extends PhiNode> c, Stamp stamp) {
        super(c, stamp);
    }


    public Object valueAt(EndNode arg0) {
        return null;
    }

    protected final NodeInputList<ValueNode> values = new NodeInputList<>();

    public NodeInputList<ValueNode> values() {
        return values;
    }

    public void setValueAt(int index, ValueNode value) {
        values.set(index, value);
    }

    public int valueCount() {
        return values.size();
    }

    public ValueNode valueAt(int arg0) {
        return values.get(arg0);
    }

    protected AbstractMergeNode merge;

    public AbstractMergeNode merge() {
        return merge;
    }

    /**
     * Ignored in this stub; the compiler sets the value at that end's index among the merge's
     * ends.
     */
    public void setValueAt(AbstractEndNode arg0, ValueNode arg1) {
    }

    public boolean isAlive() {
        return false;
    }

    public Object valueAt(AbstractEndNode arg0) {
        return null;
    }

}
