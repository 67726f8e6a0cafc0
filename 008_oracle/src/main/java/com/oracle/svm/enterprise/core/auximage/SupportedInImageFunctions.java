/*
 * Folds a call into an int constant, 1 when InstalledCodeBase.isSupportedInCurrentImage() holds
 * during graph building and 0 otherwise, so code can test for runtime-compilation support without
 * a call at run time.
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

final class SupportedInImageFunctions implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new SupportedInImageFunctions();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // isSupportedInCurrentImage is true only when
        // RuntimeCompilationFeature.isEnabledAndNotLibgraal() is.
        ConstantNode constantNode = ConstantNode.forConstant(JavaConstant.forInt(InstalledCodeBase.isSupportedInCurrentImage() ? 1 : 0), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Int, constantNode);
        // Returning true marks the call as replaced.
        return true;
    }
}
