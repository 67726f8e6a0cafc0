/*
 * Deferred form of the fold plugin for metadata(), which finishes the fold once the plugin has
 * been replaced by a deferred node. With a constant receiver, it turns the constant back into the
 * ProfilingRuntimeProfile object, calls metadata() at build time and pushes the result as an
 * object constant, then returns true. With any other receiver, it returns false and the call
 * stays.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import com.oracle.svm.enterprise.profiling.metadata.a;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;

final class PluginReplacementNode_ProfilingRuntimeProfile_metadata implements PluginReplacementNode.ReplacementFunction {
    /**
     * Holds no state, so one shared instance serves every deferred replacement.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_ProfilingRuntimeProfile_metadata();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp returnStamp, NodeInputList<ValueNode> args) {
        if (args.get(0).isConstant()) {
            // receiver is a constant
            ProfilingRuntimeProfile srv = (ProfilingRuntimeProfile) injection.getInjectedArgument(SnippetReflectionProvider.class).asObject(ProfilingRuntimeProfile.class, args.get(0).asJavaConstant());
            // The constant receiver is expected to map back to a non-null object.
            assert srv != null;
            a replacement = srv.metadata();
            ConstantNode replacementNode = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(replacement), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, replacementNode);
            return true;
        }
        return false;
    }
}
