/*
 * Folds a deferred call that asks for an array index scale into an int constant once its single
 * argument, a JavaKind, has become a constant. The scale comes from
 * HybridArraycopySnippets.getArrayIndexScale, so it matches the object layout that the hybrid copy
 * stubs check against.
 */
package com.oracle.svm.enterprise.core.fold;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class ArrayIndexScaleReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared stateless instance is enough, because replace keeps no state between calls.
     */
    static PluginReplacementNode.ReplacementFunction replacement = new ArrayIndexScaleReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp receiverType, NodeInputList<ValueNode> args) {
        ValueNode jdkInternalUnsafeNode = args.get(0);
        // A non-constant kind cannot be folded, so the method returns false and leaves the call
        // unfolded.
        if (jdkInternalUnsafeNode.isConstant()) {
            // Snippet reflection unwraps the constant into the JavaKind object itself. For
            // example, a constant for JavaKind.Byte pushes the byte[] index scale.
            JavaKind kind = injection.getInjectedArgument(SnippetReflectionProvider.class).asObject(JavaKind.class, jdkInternalUnsafeNode.asJavaConstant());
            assert kind != null;
            ConstantNode constantNode = ConstantNode.forConstant(JavaConstant.forInt(HybridArraycopySnippets.getArrayIndexScale(kind)), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Int, constantNode);
            return true;
        }
        return false;
    }
}
