package com.oracle.svm.enterprise.graal;

import java.util.EnumSet;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.JavaKind;

/**
 * Deferred replacement of the folded call: pushes a {@link ConstantNode constant} created from the
 * result returned by
 * {@link StringCodepointStubs#StringCodepointIndexToByteIndexNode_getMinimumFeatures}.
 */
final class MinimumFeaturesReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Stateless, so a single shared instance is enough.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new MinimumFeaturesReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> args) {
        // Get the value from StringCodepointStubs.StringCodepointIndexToByteIndexNode_getMinimumFeatures.
        EnumSet result = StringCodepointStubs.StringCodepointIndexToByteIndexNode_getMinimumFeatures();

        // The folded value is pushed as a constant.
        SnippetReflectionProvider snippetReflection = replacements.getInjectedArgument(SnippetReflectionProvider.class);
        // The injected snippet reflection provider is looked up here at replacement time, not
        // captured ahead of time. The EnumSet is embedded as an object constant.
        ConstantNode value = ConstantNode.forConstant(snippetReflection.forObject(result), b.getMetaAccess(), b.getGraph());
        // The value is pushed as an Object, matching the EnumSet return type of the folded method.
        b.push(JavaKind.Object, value);
        // Returning true reports that the call has been replaced.
        return true;
    }
}
