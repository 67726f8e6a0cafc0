/*
 * Performs the deferred half of ProfilerInstanceFoldPlugin: when the replacement node is
 * processed, replace pushes the AOTProfiler instance as an object constant and reports success.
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

final class ProfilerInstanceReplacement implements PluginReplacementNode.ReplacementFunction {

    /**
     * One shared stateless instance, which the fold plugin passes to replacePlugin.
     */
    static PluginReplacementNode.ReplacementFunction INSTANCE = new ProfilerInstanceReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        final AOTProfiler profiler = AOTProfiler.instance();
        // The snippet reflection provider comes from the injection passed in here rather than from
        // a field, because this object keeps no state.
        final ConstantNode profilerConstant = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(profiler), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, profilerConstant);
        return true;
    }
}
