/*
 * Folds a call into an int constant of 1 or 0 that records whether
 * AssertionSupport.haveAssertions() held while the graph was being built, instead of asking at run
 * time.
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

final class HaveAssertionsFunctions implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new HaveAssertionsFunctions();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The boolean is pushed as JavaKind.Int, so true becomes 1 and false becomes 0, matching
        // how bytecode carries booleans.
        ConstantNode constantNode = ConstantNode.forConstant(JavaConstant.forInt(AssertionSupport.haveAssertions() ? 1 : 0), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, constantNode);
        return true;
    }
}
