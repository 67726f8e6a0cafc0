// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.vm.ci.meta.JavaConstant;

import jdk.graal.compiler.nodes.ValueNode;

public class IntegerSwitchNode extends SwitchNode {
    protected IntegerSwitchNode(jdk.graal.compiler.graph.NodeClass<? extends IntegerSwitchNode> c, jdk.graal.compiler.core.common.type.Stamp stamp) {
        super(c, stamp);
    }


    /**
     * Every accessor gives null or zero here, not the switch's real data.
     */
    public ValueNode value() {
        return null;
    }

    public int keyCount() {
        return 0;
    }

    public jdk.graal.compiler.nodes.AbstractBeginNode keySuccessor(int arg0) {
        return null;
    }

    public jdk.graal.compiler.nodes.AbstractBeginNode defaultSuccessor() {
        return null;
    }

    public JavaConstant keyAt(int arg0) {
        return null;
    }
}
