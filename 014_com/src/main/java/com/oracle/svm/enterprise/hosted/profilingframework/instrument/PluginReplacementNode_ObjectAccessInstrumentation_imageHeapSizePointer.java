/*
 * Replaces a call during graph building by passing the builder context, the call's arguments and
 * the injected SnippetReflectionProvider to
 * Plugin_ObjectAccessInstrumentation_imageHeapSizePointer.doExecute, and returns what it returns.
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
final class PluginReplacementNode_ObjectAccessInstrumentation_imageHeapSizePointer implements PluginReplacementNode.ReplacementFunction {

    /**
     * Shared instance used wherever this replacement applies; replace reads no instance state.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_ObjectAccessInstrumentation_imageHeapSizePointer();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        // No argument is inspected here; args go through unchanged, and the boolean from doExecute
        // reports whether the call was replaced.
        return Plugin_ObjectAccessInstrumentation_imageHeapSizePointer.doExecute(b, args, snippetReflection);
    }
}
