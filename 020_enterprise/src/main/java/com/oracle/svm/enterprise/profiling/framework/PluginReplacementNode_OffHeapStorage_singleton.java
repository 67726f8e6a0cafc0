/*
 * Folds a call to the static OffHeapStorage.singleton() while a graph is built. The instance is
 * fetched on the host, converted to a JVMCI constant by the injected SnippetReflectionProvider,
 * and pushed as an object node in place of the call. Because there is no receiver or argument to
 * test, the fold always happens and the method always returns true.
 */
package com.oracle.svm.enterprise.profiling.framework;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;

final class PluginReplacementNode_OffHeapStorage_singleton implements PluginReplacementNode.ReplacementFunction {
    /**
     * One stateless instance is shared by every deferred call site.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_OffHeapStorage_singleton();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // The host-side singleton becomes a constant, so every folded site refers to this same
        // object.
        final InstrumentationData.OffHeapStorage folded = InstrumentationData.OffHeapStorage.singleton();
            Constant res = ((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).forObject(folded);
            ConstantNode cn = ConstantNode.forConstant(res, b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, cn);
            return true;
    }
}
