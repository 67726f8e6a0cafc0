/*
 * Resolves a call on a constant GcRuntime argument to a constant RuntimeCodeInfoGCSupport object.
 * When the first input is constant, it is unwrapped into the GcRuntime it stands for.
 * getRuntimeCodeInfoGCSupport() is read from it, and the result is wrapped back into a constant
 * node and pushed.
 */
package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.heap.RuntimeCodeInfoGCSupport;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

final class RuntimeCodeInfoGcSupportFunction implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared instance is enough because the class has no fields to keep state in.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new RuntimeCodeInfoGcSupportFunction();

    @Override
    public boolean replace(GraphBuilderContext graphBuilderContext, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> nodeInputList) {
        // Only a constant input can be unwrapped to a host object. For any other input nothing is
        // pushed, and false reports that no replacement was made.
        if (nodeInputList.get(0).isConstant()) {
            // asObject converts the constant back into the GcRuntime it wraps. The assert checks
            // that the argument really held one.
            GcRuntime gcRuntime = replacements.getInjectedArgument(SnippetReflectionProvider.class).asObject(GcRuntime.class, nodeInputList.get(0).asJavaConstant());
            assert gcRuntime != null;
            RuntimeCodeInfoGCSupport runtimeCodeInfoGCSupport = gcRuntime.getRuntimeCodeInfoGCSupport();
            // The same injected provider wraps the support object so that the graph can embed it
            // as an object constant.
            ConstantNode runtimeCodeInfoGcSupportInstance = ConstantNode.forConstant(replacements.getInjectedArgument(SnippetReflectionProvider.class).forObject(runtimeCodeInfoGCSupport),
                            graphBuilderContext.getMetaAccess(), graphBuilderContext.getGraph());
            // The node is pushed as an Object kind to match a reference result, and true reports
            // that the replacement took place.
            graphBuilderContext.push(JavaKind.Object, runtimeCodeInfoGcSupportInstance);
            return true;
        }
        return false;
    }

}
