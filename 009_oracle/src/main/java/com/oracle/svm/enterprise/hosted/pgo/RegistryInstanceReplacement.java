/*
 * Carries out the fold for invocations that RegistryInstancePlugin deferred, with the same lookup
 * and constant push. It fetches the provider it needs at replacement time.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

// Deferred form of the fold: replaces the registry lookup with a constant node.
final class RegistryInstanceReplacement implements PluginReplacementNode.ReplacementFunction {
    /**
     * Single shared instance passed to replacePlugin by RegistryInstancePlugin. The class holds no
     * state, so sharing it is enough.
     */
    static PluginReplacementNode.ReplacementFunction instance = new RegistryInstanceReplacement();

    @Override
    public boolean replace(GraphBuilderContext receiver, GeneratedPluginInjectionProvider parsedProviders, Stamp returnStamp, NodeInputList<ValueNode> args) {
        InaccurateProfileRegistry singleton = InaccurateProfileRegistry.instance();
        // The provider is fetched from parsedProviders on each call, while the plugin keeps it in
        // a field.
        SnippetReflectionProvider snippetReflection = parsedProviders.getInjectedArgument(SnippetReflectionProvider.class);
        ConstantNode registry = ConstantNode.forConstant(snippetReflection.forObject(singleton), receiver.getMetaAccess(), receiver.getGraph());
        // Pushes an Object constant to match instance()'s return type, and returns true to report
        // the replacement done.
        receiver.push(JavaKind.Object, registry);
        return true;
    }
}
