/*
 * A plugin replacement that folds a call on a constant PgoInstrumentationSupport receiver into
 * that receiver's main profiling counter buffer, pushed as an object constant. When the first
 * argument is not a compile-time constant, it returns false and the call is left in the graph.
 */
package com.oracle.svm.enterprise.pgocounters;

import com.oracle.svm.core.c.CGlobalData;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeInputList;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.nativeimage.c.type.CLongPointer;

final class ProfilingCountersReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new ProfilingCountersReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp invokeReturnStamp, NodeInputList<ValueNode> args) {
        // Only a constant receiver can be converted back into the hosted object whose buffer is
        // embedded.
        if (args.get(0).isConstant()) {
            PgoInstrumentationSupport instrumentation = injection.getInjectedArgument(SnippetReflectionProvider.class).asObject(PgoInstrumentationSupport.class, args.get(0).asJavaConstant());
            assert instrumentation != null;
            // Unlike the path buffer, this buffer is always created in the constructor, so a
            // constant receiver always yields a buffer here.
            CGlobalData<CLongPointer> counters = instrumentation.getProfilingCounters();
            ConstantNode node = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(counters), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, node);
            return true;
        }
        return false;

    }
}
