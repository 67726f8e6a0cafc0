/*
 * Graph-builder replacement function that hands the call to `SingletonPlugin.doExecute`. It passes
 * the builder context, the argument nodes and the injected `SnippetReflectionProvider`, and
 * returns the resulting flag that says whether the call was handled.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class ExecuteReplacementFunction implements PluginReplacementNode.ReplacementFunction {

    /**
     * The class holds no state, so this one shared instance serves every use.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ExecuteReplacementFunction();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        return SingletonPlugin.doExecute(b, args, injection.getInjectedArgument(SnippetReflectionProvider.class));
    }
}
