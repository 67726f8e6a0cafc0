/*
 * Resolves a call on a constant GcRuntime argument to a constant GC object. When the first input
 * is constant, it is unwrapped into the GcRuntime it stands for. getGC() is read from it, and the
 * result is wrapped back into a constant node and pushed.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.heap.GC;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

final class GetGcFunction implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared instance is enough because the class has no fields to keep state in.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new GetGcFunction();

    @Override
    public boolean replace(GraphBuilderContext graphBuilderContext, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> nodeInputList) {
        // Only a constant input can be unwrapped to a host object. For any other input nothing is
        // pushed, and false reports that no replacement was made.
        if (nodeInputList.get(0).isConstant()) {
            // asObject converts the constant back into the GcRuntime it wraps. The assert checks
            // that the argument really held one.
            GcRuntime gcRuntime = replacements.getInjectedArgument(SnippetReflectionProvider.class).asObject(GcRuntime.class, nodeInputList.get(0).asJavaConstant());
            assert gcRuntime != null;
            GC gc = gcRuntime.getGC();
            // The same injected provider wraps the GC so that the graph can embed it as an object
            // constant.
            ConstantNode constantNode = ConstantNode.forConstant(replacements.getInjectedArgument(SnippetReflectionProvider.class).forObject(gc), graphBuilderContext.getMetaAccess(), graphBuilderContext.getGraph());
            graphBuilderContext.push(JavaKind.Object, constantNode);
            return true;
        }
        return false;
    }

}
