/*
 * Replays the deferred folding of OffHeapStorage.profilingMemoryBaseNode() on a constant receiver.
 * The receiver constant is turned into its host object and the method is invoked on it. The
 * FloatingNode it returns is not inserted into the graph as a node. Instead it is wrapped by
 * forObject as an object constant and pushed in place of the call. A receiver that is not constant
 * makes the method return false.
 */
package com.oracle.svm.enterprise.profiling.framework;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.spi.Replacements;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;

final class PluginReplacementNode_OffHeapStorage_profilingMemoryBaseNode implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_OffHeapStorage_profilingMemoryBaseNode();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        {
            // Only a constant receiver gives a host object that the method can be run on during
            // graph building.
            if (args.get(0).isConstant()) {
                Object receiver = null;
                receiver = ((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).asObject(InstrumentationData.OffHeapStorage.class, args.get(0).asJavaConstant());
                // This check applies only with assertions enabled; without them a null receiver
                // throws a NullPointerException on the next call.
                assert receiver != null;
                // The FloatingNode here is treated as a plain host object value, the same way the
                // other getters treat their CGlobalData results.
                final FloatingNode folded = ((InstrumentationData.OffHeapStorage) receiver).profilingMemoryBaseNode();
                Constant res = ((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).forObject(folded);
                ConstantNode cn = ConstantNode.forConstant(res, b.getMetaAccess(), b.getGraph());
                b.push(JavaKind.Object, cn);
                return true;
            }
        }
        // The call is kept as an ordinary invocation.
        return false;
    }
}
