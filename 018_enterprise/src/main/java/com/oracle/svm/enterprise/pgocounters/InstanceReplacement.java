/*
 * A plugin replacement that folds a call site into the PgoInstrumentationSupport image singleton
 * as an object constant. Each compiled use then gets the same instance without a runtime lookup.
 */
package com.oracle.svm.enterprise.pgocounters;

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
     * The replacement is stateless, so one shared instance serves every call site.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new InstanceReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp invokeReturnStamp, NodeInputList<ValueNode> args) {
        // ImageSingletons.lookup runs at graph-build time here. The singleton must already be
        // registered when graphs containing this call are built.
        PgoInstrumentationSupport instrumentation = PgoInstrumentationSupport.instance();
        ConstantNode node = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(instrumentation), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }
}
