/*
 * Carries out a deferred GetOptions0Plugin call: once its first argument is a constant, that
 * constant is turned back into the EnterpriseIsolateArgumentParser it holds, getOptions0() is
 * called on that parser and the result replaces the call as an object constant.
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
 * Deferred form of GetOptions0Plugin: once the parser argument is a constant, pushes its options
 * as an object constant.
 */
final class GetOptions0Replacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new GetOptions0Replacement();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp stamp, NodeInputList<ValueNode> args) {
        // Returning false reports that nothing was replaced; no parser object can be read from an
        // argument that is not yet a constant.
        if (!args.get(0).isConstant()) {
            return false;
        }
        SnippetReflectionProvider snippetReflection = replacements.getInjectedArgument(SnippetReflectionProvider.class);
        // Unwraps the constant into the parser object it refers to, so getOptions0() runs on that
        // instance.
        EnterpriseIsolateArgumentParser parser = snippetReflection.asObject(EnterpriseIsolateArgumentParser.class, args.get(0).asJavaConstant());
        // The options become a constant of the graph, fixed at the value they have now.
        ConstantNode value = ConstantNode.forConstant(snippetReflection.forObject(parser.getOptions0()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, value);
        return true;
    }
}
