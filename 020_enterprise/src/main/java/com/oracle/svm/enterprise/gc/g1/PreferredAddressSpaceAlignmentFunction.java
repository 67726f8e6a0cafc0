/*
 * Folds a call on a constant GcRuntime argument into an int constant. When the first input is
 * constant, it is unwrapped into the GcRuntime it stands for. getPreferredAddressSpaceAlignment()
 * is read from it and pushed as the call's result.
 */
package com.oracle.svm.enterprise.gc.g1;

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

final class PreferredAddressSpaceAlignmentFunction implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared instance is enough because the class has no fields to keep state in.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PreferredAddressSpaceAlignmentFunction();

    @Override
    public boolean replace(GraphBuilderContext graphBuilderContext, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> nodeInputList) {
        // Only a constant input can be unwrapped to a host object. For any other input nothing is
        // pushed, and false reports that no replacement was made.
        if (nodeInputList.get(0).isConstant()) {
            // asObject converts the constant back into the GcRuntime it wraps. The assert checks
            // that the argument really held one.
            GcRuntime gcRuntime = replacements.getInjectedArgument(SnippetReflectionProvider.class).asObject(GcRuntime.class, nodeInputList.get(0).asJavaConstant());
            assert gcRuntime != null;
            // The alignment is read from that particular instance and boxed as an int, so the
            // value must fit the int range JavaConstant.forInt takes.
            ConstantNode preferredAddressSpaceAlignmentNode = ConstantNode.forConstant(JavaConstant.forInt(gcRuntime.getPreferredAddressSpaceAlignment()), graphBuilderContext.getMetaAccess(),
                            graphBuilderContext.getGraph());
            // The pushed node becomes the call's int result, and true reports that the replacement
            // took place.
            graphBuilderContext.push(JavaKind.Int, preferredAddressSpaceAlignmentNode);
            return true;
        }
        return false;
    }

}
