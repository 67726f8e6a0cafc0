/*
 * Handles calls to casLong(long, long, long) by passing the three argument nodes to
 * InstrumentationData.SideEffectFreeCas64Bit.intrinsify, which may replace the call in the graph
 * being built. true is returned only when intrinsify succeeds; a disabled plugin or a failed
 * intrinsify gives false.
 */
package com.oracle.svm.enterprise.profiling.framework;

import java.lang.reflect.Type;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.ResolvedJavaMethod;

// Checkstyle: stop

// @formatter:off
@SuppressWarnings("unused")
final class Plugin_SideEffectFreeCas64Bit_casLong extends GeneratedNodeIntrinsicInvocationPlugin {
    Plugin_SideEffectFreeCas64Bit_casLong() {
        super("casLong", new Type[] {long.class, long.class, long.class});
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // args follows the declared parameter order, so args[0], args[1] and args[2] map one to
        // one onto the three long parameters.
        if (InstrumentationData.SideEffectFreeCas64Bit.intrinsify(b, args[0], args[1], args[2])) {
            return true;
        }
        return false;
    }
}
// @formatter:on

// Checkstyle: resume
