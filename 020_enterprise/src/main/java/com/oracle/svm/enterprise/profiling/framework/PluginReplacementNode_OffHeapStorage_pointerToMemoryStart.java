/*
 * Replays the deferred folding of OffHeapStorage.pointerToMemoryStart(). If the receiver node is
 * constant, its host OffHeapStorage is recovered through SnippetReflectionProvider. The method
 * then runs on that object, and the CGlobalData it returns is pushed as an object constant in
 * place of the call. If the receiver is not constant, the method returns false and the call stays
 * unchanged.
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

final class PluginReplacementNode_OffHeapStorage_pointerToMemoryStart implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_OffHeapStorage_pointerToMemoryStart();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        {
            // args.get(0) is the receiver; any other shape cannot be evaluated on the host.
            if (args.get(0).isConstant()) {
                Object receiver = null;
                receiver = ((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).asObject(InstrumentationData.OffHeapStorage.class, args.get(0).asJavaConstant());
                // This assertion only fires with assertions enabled; otherwise a null receiver
                // throws a NullPointerException on the call below.
                assert receiver != null;
                final CGlobalData folded = ((InstrumentationData.OffHeapStorage) receiver).pointerToMemoryStart();
                Constant res = ((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).forObject(folded);
                // ConstantNode.forConstant uses the builder's meta access to type the constant and
                // places it in the current graph.
                ConstantNode cn = ConstantNode.forConstant(res, b.getMetaAccess(), b.getGraph());
                b.push(JavaKind.Object, cn);
                return true;
            }
        }
        // No replacement was made, so the builder keeps the original invocation.
        return false;
    }
}
