/*
 * Hands a write(long, int) call to InstrumentationData.SideEffectFreeWrite32Bit.intrinsify, which
 * gets the builder and both argument nodes and chooses whether to substitute its own nodes. Its
 * boolean answer becomes this plugin's answer.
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
final class Plugin_SideEffectFreeWrite32Bit_write extends GeneratedNodeIntrinsicInvocationPlugin {

    Plugin_SideEffectFreeWrite32Bit_write() {
        // The parameter types long then int match args[0] and args[1], in that order, as they are
        // passed to intrinsify.
        super("write", new Type[]{long.class, int.class});
    }

    @SuppressWarnings("try")
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // Nothing is checked for constancy here, so argument nodes of any shape go to intrinsify,
        // and a false result leaves the original call in place.
        if (InstrumentationData.SideEffectFreeWrite32Bit.intrinsify(b, args[0], args[1])) {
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
