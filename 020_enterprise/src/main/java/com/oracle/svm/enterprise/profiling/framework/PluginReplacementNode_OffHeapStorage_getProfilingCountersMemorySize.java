/*
 * Replays the deferred folding of OffHeapStorage.getProfilingCountersMemorySize() on a constant
 * receiver. The receiver constant is turned back into its host object and the getter runs on the
 * host. The returned CGlobalData is wrapped as a JVMCI constant and pushed as an object node. A
 * receiver that is not constant, such as a parameter node, makes the method return false and keeps
 * the call.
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

final class PluginReplacementNode_OffHeapStorage_getProfilingCountersMemorySize implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PluginReplacementNode_OffHeapStorage_getProfilingCountersMemorySize();

    @Override
    public boolean replace(GraphBuilderContext b, Replacements replacements, Stamp returnStamp, NodeInputList<ValueNode> args) {
        {
            // Folding needs a concrete OffHeapStorage instance, which only a constant receiver
            // node can supply.
            if (args.get(0).isConstant()) {
                Object receiver = null;
                receiver = ((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).asObject(InstrumentationData.OffHeapStorage.class, args.get(0).asJavaConstant());
                // This guard is active only under assertions; in production a null would fail with
                // a NullPointerException at the getter call.
                assert receiver != null;
                // The getter runs on the host during graph building, not when the built code
                // executes.
                final CGlobalData folded = ((InstrumentationData.OffHeapStorage) receiver).getProfilingCountersMemorySize();
                Constant res = ((SnippetReflectionProvider) replacements.getInjectedArgument(SnippetReflectionProvider.class)).forObject(folded);
                ConstantNode cn = ConstantNode.forConstant(res, b.getMetaAccess(), b.getGraph());
                b.push(JavaKind.Object, cn);
                return true;
            }
        }
        // Reached only for a receiver that is not constant; the invocation is left as it was.
        return false;
    }
}
