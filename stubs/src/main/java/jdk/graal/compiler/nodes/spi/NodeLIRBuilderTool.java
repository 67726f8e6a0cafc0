// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

import jdk.vm.ci.meta.Value;

import jdk.graal.compiler.nodes.ValueNode;

public interface NodeLIRBuilderTool {
    jdk.graal.compiler.lir.gen.LIRGeneratorTool getLIRGeneratorTool();


    /**
     * Null here; the compiler gives the node's operand.
     */
    default Value operand(ValueNode arg0) {
        return null;
    }

    /** Makes the value the result of the node. */
    default Value setResult(ValueNode node, Value result) {
        return result;
    }
}
