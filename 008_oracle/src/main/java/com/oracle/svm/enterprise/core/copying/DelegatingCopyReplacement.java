/*
 * Replacement function that hands a copy call over to ObjectArrayCopyNode.emitCopy once the
 * direction in argument 0 is a constant. The other five arguments pass through unchanged: source,
 * source index, destination, destination index and byte count. Whatever boolean emitCopy returns
 * becomes the result.
 */
package com.oracle.svm.enterprise.core.copying;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Delegates to {@link ObjectArrayCopyNode} once the direction is a constant.
 */
final class DelegatingCopyReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new DelegatingCopyReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        if (!args.get(0).isConstant()) {
            return false;
        }
        // Any nonzero int means forward, so 1 copies forward and 0 copies backward.
        boolean forward = args.get(0).asJavaConstant().asInt() != 0;
        ValueNode src = args.get(1);
        ValueNode srcIndex = args.get(2);
        ValueNode dst = args.get(3);
        ValueNode dstIndex = args.get(4);
        ValueNode byteCount = args.get(5);
        // If emitCopy returns false, the call is reported as not replaced.
        return ObjectArrayCopyNode.emitCopy(b, forward, src, srcIndex, dst, dstIndex, byteCount);
    }
}
