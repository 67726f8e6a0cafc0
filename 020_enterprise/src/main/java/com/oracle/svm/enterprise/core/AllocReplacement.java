/*
 * Carries out a deferred AllocPlugin call: it calls TlabAllocationSnippets.alloc(), turns the
 * object it returns into a constant through the injected SnippetReflectionProvider and pushes that
 * as the call's object result; the arguments and stamp are not read and the replacement always
 * succeeds.
 */
package com.oracle.svm.enterprise.core;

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
 * Deferred form of AllocPlugin: pushes the result of TlabAllocationSnippets.alloc() as an object
 * constant.
 */
final class AllocReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Holds no state, so this one instance serves every deferred call.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new AllocReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> args) {
        // The provider that turns a host object into a constant comes from the replacements'
        // injected arguments.
        SnippetReflectionProvider snippetReflection = replacements.getInjectedArgument(SnippetReflectionProvider.class);
        ConstantNode value = ConstantNode.forConstant(snippetReflection.forObject(TlabAllocationSnippets.alloc()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, value);
        return true;
    }
}
