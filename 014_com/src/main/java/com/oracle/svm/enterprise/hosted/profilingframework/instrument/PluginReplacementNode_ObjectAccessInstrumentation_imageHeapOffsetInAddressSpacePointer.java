/*
 * Replaces a call during graph building by forwarding the builder context, the call's arguments
 * and the injected SnippetReflectionProvider to
 * Plugin_ObjectAccessInstrumentation_imageHeapOffsetInAddressSpacePointer.doExecute, and returns
 * its result.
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
final class PluginReplacementNode_ObjectAccessInstrumentation_imageHeapOffsetInAddressSpacePointer implements PluginReplacementNode.ReplacementFunction {

    /**
     * Single stateless instance; since replace keeps no state, one object serves every call site.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_ObjectAccessInstrumentation_imageHeapOffsetInAddressSpacePointer();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, ValueNode[] args) {
        // The reflection provider is fetched from the injection passed to each call rather than
        // cached in a field.
        SnippetReflectionProvider snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
        return Plugin_ObjectAccessInstrumentation_imageHeapOffsetInAddressSpacePointer.doExecute(b, args, snippetReflection);
    }
}
