/*
 * Folds a call to the static ProfilingData.singleton() during graph building. The method runs on
 * the host, its result is made into a JVMCI constant through the injected
 * SnippetReflectionProvider, and that constant is pushed as an object value replacing the call. No
 * arguments are inspected, so the method always returns true.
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

final class PluginReplacementNode_ProfilingData_singleton implements PluginReplacementNode.ReplacementFunction {
    /**
     * The same instance is passed to replacePlugin for every deferred call site.
     */
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_ProfilingData_singleton();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        final ProfilingData folded = ProfilingData.singleton();
            Constant res = ((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).forObject(folded);
            ConstantNode cn = ConstantNode.forConstant(res, b.getMetaAccess(), b.getGraph());
            // Pushing the constant gives the invocation its result; returning true marks the call
            // as consumed.
            b.push(JavaKind.Object, cn);
            return true;
    }
}
