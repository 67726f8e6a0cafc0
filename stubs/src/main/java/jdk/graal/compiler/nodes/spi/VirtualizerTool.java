// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.virtual.VirtualObjectNode;

public class VirtualizerTool {

    public Object getAlias(ValueNode arg0) {
        return null;
    }

    public void delete() {
    }

    public ValueNode getEntry(VirtualObjectNode arg0, int arg1) {
        return null;
    }
}
