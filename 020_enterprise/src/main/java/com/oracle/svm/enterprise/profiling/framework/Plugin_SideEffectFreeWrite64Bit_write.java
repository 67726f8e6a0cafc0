/*
 * Hands a write(long, long) call to InstrumentationData.SideEffectFreeWrite64Bit.intrinsify along
 * with the builder and both argument nodes. Whether the call is replaced depends only on the
 * boolean that intrinsify returns.
 */
package com.oracle.svm.enterprise.profiling.framework;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.ResolvedJavaMethod;

// Checkstyle: stop
//@formatter:off
final class Plugin_SideEffectFreeWrite64Bit_write extends GeneratedNodeIntrinsicInvocationPlugin {

    Plugin_SideEffectFreeWrite64Bit_write() {
        // Both parameters are long, so args[0] and args[1] are the first and second long arguments
        // of write.
        super("write", new Type[]{long.class, long.class});
    }

    @SuppressWarnings("try")
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // The argument nodes are forwarded as they are, constant or not, and a false result keeps
        // the call as an ordinary invocation.
        if (InstrumentationData.SideEffectFreeWrite64Bit.intrinsify(b, args[0], args[1])) {
            return true;
        }
        return false;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }
}
//@formatter:on
 // Checkstyle: resume
