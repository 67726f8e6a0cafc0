/*
 * Graph-builder replacement that turns a call into the int constant 1 when assertions are wanted
 * for code info access and 0 otherwise.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

final class AssertionsFlagReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new AssertionsFlagReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The flag is read while the graph is built, so compiled code sees a fixed value instead
        // of asking again on each call.
        boolean flag = PersistedCodeInstaller.haveAssertions();
        ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(flag ? 1 : 0), b.getMetaAccess(), b.getGraph());
        // The value is pushed as an int, not a boolean. The call arguments are ignored, and
        // returning true reports that the call was replaced.
        b.push(JavaKind.Int, node);
        return true;
    }
}
