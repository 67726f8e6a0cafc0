/*
 * Deferred form of the fold plugin for the static instance(): it calls the method at build time
 * and pushes the returned object as a constant.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class PluginReplacementNode_ProfilingRuntimeProfile_instance implements PluginReplacementNode.ReplacementFunction {
    /**
     * Holds no state, so one shared instance serves every deferred replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_ProfilingRuntimeProfile_instance();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // call is to a static method
        ProfilingRuntimeProfile srv = ProfilingRuntimeProfile.instance();
        // There is no receiver to check, so unlike the other folds this one always succeeds and
        // returns true.
        ConstantNode replacementNode = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(srv), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, replacementNode);
        return true;
    }
}
