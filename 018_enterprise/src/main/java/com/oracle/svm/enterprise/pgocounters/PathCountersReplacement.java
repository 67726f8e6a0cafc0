/*
 * A plugin replacement that folds a call on a PgoInstrumentationSupport receiver into that
 * receiver's path-profiling counter buffer. It applies only when the first argument is a
 * compile-time constant. In that case the constant is converted back into the hosted object and
 * its buffer is pushed as an object constant. Otherwise it returns false and the call stays as
 * written.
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

final class PathCountersReplacement implements PluginReplacementNode.ReplacementFunction {
    static PluginReplacementNode.ReplacementFunction FUNCTION = new PathCountersReplacement();

    @Override
    public boolean replace(GraphBuilderContext b, GeneratedPluginInjectionProvider injection, Stamp invokeReturnStamp, NodeInputList<ValueNode> args) {
        // Only a constant receiver can be turned back into a host object. A non-constant receiver
        // leaves the call untouched.
        if (args.get(0).isConstant()) {
            PgoInstrumentationSupport instrumentation = injection.getInjectedArgument(SnippetReflectionProvider.class).asObject(PgoInstrumentationSupport.class, args.get(0).asJavaConstant());
            assert instrumentation != null;
            // This is null when PGOPathProfile is off, because the constructor sets no path
            // counters in that case.
            CGlobalData<CLongPointer> counters = instrumentation.getPathProfilingCounters();
            ConstantNode node = ConstantNode.forConstant(injection.getInjectedArgument(SnippetReflectionProvider.class).forObject(counters), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, node);
            return true;
        }
        return false;
    }
}
