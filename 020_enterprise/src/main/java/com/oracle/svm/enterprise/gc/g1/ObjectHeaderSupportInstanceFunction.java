/*
 * Replaces a call with an object constant holding the HeapState instance from HeapState.get(). The
 * object is wrapped through the injected SnippetReflectionProvider and pushed as the call's
 * result, so the graph refers to that object directly.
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

final class ObjectHeaderSupportInstanceFunction implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared instance is enough because the class has no fields to keep state in.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ObjectHeaderSupportInstanceFunction();

    @Override
    public boolean replace(GraphBuilderContext graphBuilderContext, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> nodeInputList) {
        // The value pushed is HeapState.get(). It is read each time replace runs, and no input of
        // the call is looked at.
        HeapState heapState = HeapState.get();
        // forObject turns the host object into a JavaConstant that a ConstantNode can carry.
        ConstantNode heapStateInstance = ConstantNode.forConstant(replacements.getInjectedArgument(SnippetReflectionProvider.class).forObject(heapState), graphBuilderContext.getMetaAccess(),
                        graphBuilderContext.getGraph());
        // The node is pushed as an Object kind to match a reference result, and true reports that
        // the replacement took place.
        graphBuilderContext.push(JavaKind.Object, heapStateInstance);
        return true;
    }

}
