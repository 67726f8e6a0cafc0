/*
 * Replaces a call site, while a graph is built, with an int constant taken from
 * CodeEntryLayout.current.bytesCoveredByEntry(), so the value is fixed at build time rather than
 * read when the code runs.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class CodeInfoFunctions implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new CodeInfoFunctions();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The layout is read when this replacement runs, and the argument nodes of the call are
        // not used.
        ConstantNode constantNode = ConstantNode.forConstant(JavaConstant.forInt(CodeEntryLayout.current.bytesCoveredByEntry()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, constantNode);
        return true;
    }
}
