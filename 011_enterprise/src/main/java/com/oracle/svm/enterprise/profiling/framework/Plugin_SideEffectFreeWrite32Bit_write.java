/*
 * Handles calls to write(long, int) by passing both argument nodes to
 * InstrumentationData.SideEffectFreeWrite32Bit.intrinsify, which may replace the call in the graph
 * being built. The result is true only when intrinsify succeeds; a disabled plugin or a failed
 * intrinsify returns false.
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
final class Plugin_SideEffectFreeWrite32Bit_write extends GeneratedNodeIntrinsicInvocationPlugin {
    Plugin_SideEffectFreeWrite32Bit_write() {
        super("write", new Type[] {long.class, int.class});
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // args[0] is the long parameter and args[1] the int value, in declaration order.
        if (InstrumentationData.SideEffectFreeWrite32Bit.intrinsify(b, args[0], args[1])) {
            return true;
        }
        return false;
    }
}
// @formatter:on

// Checkstyle: resume
