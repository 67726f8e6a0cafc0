/*
 * Replacement function for a recorded call whose first argument, an int direction flag, must have
 * become constant by the time it runs. The remaining five arguments are read by position as
 * source, destination, size, type and usage. They are handed to RawMemCopyEmitter.emitCopy, whose
 * result is returned.
 */
package com.oracle.svm.enterprise.core.copying;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;

final class RawMemCopyConstantReplacement implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new RawMemCopyConstantReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> arguments) {
        // A direction that is still not a constant cannot be decided, so the replacement reports
        // failure and adds nothing.
        if (!arguments.get(0).isConstant()) {
            return false;
        }
        // Any nonzero int counts as forward, so 1 gives true and 0 gives false.
        boolean forward = arguments.get(0).asJavaConstant().asInt() != 0;
        ValueNode from = arguments.get(1);
        ValueNode to = arguments.get(2);
        ValueNode size = arguments.get(3);
        ValueNode type = arguments.get(4);
        ValueNode usage = arguments.get(5);

        return RawMemCopyEmitter.emitCopy(b, forward, from, to, size, type, usage);
    }
}
