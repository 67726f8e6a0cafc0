/*
 * Deferred form of InstanceFoldPlugin. When a plugin replacement node is processed, the
 * CollectedProfiles.instance() call is replaced by a constant holding the instance current at that
 * moment.
 */
package com.oracle.svm.enterprise.hosted.aotprofiling;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class InstanceReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * A single shared instance. InstanceFoldPlugin passes it to replacePlugin.
     */
    static PluginReplacementNode.ReplacementFunction replacement = new InstanceReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The SnippetReflectionProvider is fetched from the injection on each call, because this
        // object keeps no fields.
        final CollectedProfiles instance = CollectedProfiles.instance();
        ConstantNode node = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(instance), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }
}
