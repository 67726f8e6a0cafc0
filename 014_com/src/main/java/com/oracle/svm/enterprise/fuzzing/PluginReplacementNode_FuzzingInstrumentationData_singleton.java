/*
 * Deferred replacement function for the FuzzingInstrumentationData plugin. When a
 * PluginReplacementNode is resolved, replace fetches the SnippetReflectionProvider from the
 * injection provider. It passes that, the builder and the arguments to the plugin's static
 * doExecute and returns its boolean unchanged.
 */
package com.oracle.svm.enterprise.fuzzing;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.options.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport("deferred plugin support that is only called in libgraal")
final class PluginReplacementNode_FuzzingInstrumentationData_singleton implements PluginReplacementNode.ReplacementFunction {
    /**
     * The class has no fields, so this one shared instance can serve every replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_FuzzingInstrumentationData_singleton();

    @Override
    public boolean replace(GraphBuilderContext builder, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        return Plugin_FuzzingInstrumentationData_singleton.doExecute(builder, args, snippetReflection);
    }
}
