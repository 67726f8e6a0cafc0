/*
 * Replaces a call with an object constant holding the value of GcRuntime.getImageHeapInfo(). The
 * value is wrapped through the injected SnippetReflectionProvider and pushed as the call's result,
 * so the graph refers to the ImageHeapInfo object directly.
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
import jdk.vm.ci.meta.JavaKind;

final class ImageHeapInfoFunction implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared instance is enough because the class has no fields to keep state in.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ImageHeapInfoFunction();

    @Override
    public boolean replace(GraphBuilderContext graphBuilderContext, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> nodeInputList) {
        // The value is read each time replace runs, and no input, stamp or argument of the call
        // takes part in choosing it.
        ImageHeapInfo imageHeapInfo = GcRuntime.getImageHeapInfo();
        // forObject turns the host object into a JavaConstant that a ConstantNode can carry.
        ConstantNode imageHeapInfoNode = ConstantNode.forConstant(replacements.getInjectedArgument(SnippetReflectionProvider.class).forObject(imageHeapInfo), graphBuilderContext.getMetaAccess(), graphBuilderContext.getGraph());
        // The node is pushed as an Object kind, and true reports that the replacement took place.
        graphBuilderContext.push(JavaKind.Object, imageHeapInfoNode);
        return true;
    }

}
