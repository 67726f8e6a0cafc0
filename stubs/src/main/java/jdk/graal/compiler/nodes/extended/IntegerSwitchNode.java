// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.vm.ci.meta.JavaConstant;

import jdk.graal.compiler.nodes.ValueNode;

public class IntegerSwitchNode {

    public ValueNode value() {
        return null;
    }

    public int keyCount() {
        return 0;
    }

    public Object keySuccessor(int arg0) {
        return null;
    }

    public Object defaultSuccessor() {
        return null;
    }

    public JavaConstant keyAt(int arg0) {
        return null;
    }
}
