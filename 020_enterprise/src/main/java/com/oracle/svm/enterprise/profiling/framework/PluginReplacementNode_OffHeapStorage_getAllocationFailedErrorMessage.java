/*
 * Replays the deferred folding of OffHeapStorage.getAllocationFailedErrorMessage(). When the
 * receiver node is a constant, the receiver object is recovered on the host and the getter runs
 * there. Its CGlobalData result is then pushed as an object constant in place of the call. A
 * receiver that is not a constant leaves the call untouched, and the method returns false.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.core.c.CGlobalData;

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

final class PluginReplacementNode_OffHeapStorage_getAllocationFailedErrorMessage implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_OffHeapStorage_getAllocationFailedErrorMessage();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        {
            // args.get(0) is the receiver node; only a constant receiver maps to a host object the
            // getter can run on.
            if (args.get(0).isConstant()) {
                Object receiver = null;
                receiver = ((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).asObject(InstrumentationData.OffHeapStorage.class, args.get(0).asJavaConstant());
                // This is checked only with assertions enabled; without them a null receiver
                // reaches the call below and throws a NullPointerException.
                assert receiver != null;
                final CGlobalData folded = ((InstrumentationData.OffHeapStorage) receiver).getAllocationFailedErrorMessage();
                Constant res = ((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).forObject(folded);
                ConstantNode cn = ConstantNode.forConstant(res, b.getMetaAccess(), b.getGraph());
                // The value is pushed as JavaKind.Object because CGlobalData is a reference type,
                // so the stack entry matches the call's object result.
                b.push(JavaKind.Object, cn);
                return true;
            }
        }
        // False tells the builder that nothing was replaced, so the original invocation stays in
        // the graph.
        return false;
    }
}
