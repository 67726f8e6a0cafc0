/*
 * Replaces a call with an object constant holding the GcRuntime instance. replace fetches
 * GcRuntime.get(), wraps it through the injected SnippetReflectionProvider and pushes the node as
 * the call's result, so the graph refers to that exact object.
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

final class GcRuntimeInstanceFunction implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared instance is enough because the class has no fields to keep state in.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new GcRuntimeInstanceFunction();

    @Override
    public boolean replace(GraphBuilderContext graphBuilderContext, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> nodeInputList) {
        // GcRuntime.get() is read every time replace runs, so each graph embeds whatever instance
        // is current at that moment.
        GcRuntime gcRuntime = GcRuntime.get();
        // forObject turns the host object into a JavaConstant that a ConstantNode can carry.
        ConstantNode gcRuntimeInstance = ConstantNode.forConstant(replacements.getInjectedArgument(SnippetReflectionProvider.class).forObject(gcRuntime), graphBuilderContext.getMetaAccess(), graphBuilderContext.getGraph());
        // The result is pushed as an Object kind to match a reference-returning call, and true
        // reports that the replacement took place.
        graphBuilderContext.push(JavaKind.Object, gcRuntimeInstance);
        return true;
    }

}
