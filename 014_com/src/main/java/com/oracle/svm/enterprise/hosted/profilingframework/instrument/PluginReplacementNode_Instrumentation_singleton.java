/*
 * Replaces a call during graph building by handing the builder context, the call's arguments and
 * the injected SnippetReflectionProvider to Plugin_Instrumentation_singleton.doExecute, and
 * returns its result as is.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

/**
 * Generated node replacement objects for instrumentation.
 */
@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_Instrumentation_singleton implements PluginReplacementNode.ReplacementFunction {

    /**
     * Shared stateless instance through which this replacement is reached.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_Instrumentation_singleton();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        // The boolean from doExecute alone decides whether the replacement counts as done; no
        // checks are added here.
        return Plugin_Instrumentation_singleton.doExecute(b, args, snippetReflection);
    }
}
