/*
 * Folds a call taking a constant JavaKind into the int array index scale for that kind, using the
 * object layout through HybridArraycopySnippets.getArrayIndexScale. If the kind is not a constant,
 * it pushes nothing and returns false.
 */
package com.oracle.svm.enterprise.core.hybrid;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

final class ArrayIndexScaleReplacement implements PluginReplacementNode.ReplacementFunction {

    static PluginReplacementNode.ReplacementFunction FUNCTION = new ArrayIndexScaleReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> arguments) {
        if (!arguments.get(0).isConstant()) {
            return false;
        }
        // The constant is converted back into a host JavaKind, so the layout lookup runs at build
        // time. For example, JavaKind.Byte yields the layout's byte-array scale.
        JavaKind kind = (JavaKind) replacements.getInjectedArgument(SnippetReflectionProvider.class).asObject(JavaKind.class, arguments.get(0).asJavaConstant());
        assert kind != null;
        int writeBarrierAddend = HybridArraycopySnippets.getArrayIndexScale(kind);
        ConstantNode resultValue = ConstantNode.forConstant(JavaConstant.forInt(writeBarrierAddend), b.getMetaAccess(), b.getGraph());

        // The result is pushed with JavaKind.Int because the folded method returns an int.
        b.push(JavaKind.Int, resultValue);
        return true;
    }

}
