/*
 * Carries out the deferred fold of the static ProfilingRuntimeProfile.instance(). It calls
 * instance() during compilation and pushes the returned object as an object constant. Because the
 * method takes no arguments, there is nothing to check and replace returns true.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

final class PluginReplacementNode_ProfilingRuntimeProfile_instance implements PluginReplacementNode.ReplacementFunction {
    /**
     * Single stateless instance that Plugin_ProfilingRuntimeProfile_instance passes to
     * replacePlugin when it defers.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_ProfilingRuntimeProfile_instance();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp invokeReturnStamp, NodeInputList<ValueNode> r) {
        // r is not read, because instance() takes no arguments.
        com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile result = com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile.instance();
        ConstantNode node = ConstantNode.forConstant(((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).forObject(result),
                        b.getMetaAccess(),
                        b.getGraph());
        b.push(JavaKind.Object, node);
        return true;

    }

}
