/*
 * Folds a call to InstrumentationData.singleton() while a graph is built. The static method runs
 * on the host, the SnippetReflectionProvider taken from the replacements turns its result into a
 * JVMCI constant, and that constant is pushed as an object value in place of the call. This is the
 * function the matching invocation plugin hands to replacePlugin when it defers its work.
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

final class PluginReplacementNode_InstrumentationData_singleton implements PluginReplacementNode.ReplacementFunction {
    /**
     * Holds no state, so one shared instance serves every deferred call site.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_InstrumentationData_singleton();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        // args is not read because singleton() takes no arguments; this method never returns
        // false.
        final InstrumentationData folded = InstrumentationData.singleton();
            Constant res = ((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).forObject(folded);
            ConstantNode cn = ConstantNode.forConstant(res, b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, cn);
            return true;
    }
}
