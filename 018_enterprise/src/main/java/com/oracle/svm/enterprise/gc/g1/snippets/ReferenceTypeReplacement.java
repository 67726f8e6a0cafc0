/*
 * When a deferred fold is replayed, produces the same object constant that ReferenceTypeFoldPlugin
 * pushes directly: the type from G1ForeignCalls.getReferenceType, wrapped through the injected
 * SnippetReflectionProvider.
 */
package com.oracle.svm.enterprise.gc.g1.snippets;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaType;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

/**
 * Replacement for {@link G1ForeignCalls#getReferenceType}.
 */
final class ReferenceTypeReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * A single stateless instance is shared by every deferred replacement.
     */
    static PluginReplacementNode.ReplacementFunction instance = new ReferenceTypeReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The first argument is the injected-argument slot and must be a null constant when
        // replayed.
        assert args.get(0).isNullConstant();
        ResolvedJavaType ret = G1ForeignCalls.getReferenceType(b.getMetaAccess());
        // The provider is fetched from the injection passed in, since the shared instance keeps no
        // fields.
        ConstantNode constantNode = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(ret), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constantNode);
        return true;
    }
}
