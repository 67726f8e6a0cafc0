/*
 * Replacement function that turns a deferred call into a foreign call once the graph builder can
 * finish it. The first argument must be a constant foreign-call descriptor. It is emitted with a
 * void stamp and no call arguments. RuntimeAllocateCountersPlugin hands off to FUNCTION when it
 * cannot complete the call at parse time.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.ForeignCallNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;

final class ForeignCallReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Shared stateless instance that plugins pass to replacePlugin.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ForeignCallReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        Stamp voidStamp = replacements.getInjectedStamp(void.class);
        // Only a constant can be resolved to a descriptor object; a non-constant argument makes
        // the replacement report failure by returning false.
        if (args.get(0).isConstant()) {
            SnippetReflectionProvider snippetReflection = replacements.getInjectedArgument(SnippetReflectionProvider.class);
            ForeignCallDescriptor descriptor = snippetReflection.asObject(ForeignCallDescriptor.class, args.get(0).asJavaConstant());
            assert descriptor != null;
            // The descriptor itself is the only input, so the foreign call receives an empty
            // argument array.
            if (ForeignCallNode.intrinsify(b, voidStamp, descriptor, new ValueNode[0])) {
                return true;
            }
            return false;
        }
        return false;
    }
}
