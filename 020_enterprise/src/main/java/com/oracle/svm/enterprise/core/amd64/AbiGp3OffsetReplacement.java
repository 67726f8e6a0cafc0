/*
 * Holds a replacement function that, when a deferred plugin call is finally resolved, pushes the
 * int returned by AMD64InterpreterStubs.offsetAbiGp3() onto the graph builder's stack as a
 * constant node instead of leaving a call. The one shared instance is exposed through FUNCTION.
 */
package com.oracle.svm.enterprise.core.amd64;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

final class AbiGp3OffsetReplacement implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new AbiGp3OffsetReplacement();

    AbiGp3OffsetReplacement() {
    }

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The offset is read at replacement time, so the graph ends up with a fixed int rather
        // than a call.
        ConstantNode constant = ConstantNode.forConstant(JavaConstant.forInt(AMD64InterpreterStubs.offsetAbiGp3()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, constant);
        // Returning true reports that the invocation has been handled.
        return true;
    }
}
