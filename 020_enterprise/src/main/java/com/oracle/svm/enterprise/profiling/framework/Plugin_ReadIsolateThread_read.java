/*
 * Lets a static, parameterless read() call be handled by
 * InstrumentationData.OffHeapStorage.ReadIsolateThread.intrinsify during graph building. The
 * boolean from intrinsify alone decides the outcome: true means the call was handled there, and
 * false leaves it as a normal invocation.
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
final class Plugin_ReadIsolateThread_read extends GeneratedNodeIntrinsicInvocationPlugin {

    Plugin_ReadIsolateThread_read() {
        // The empty parameter list matches a static read() with no arguments, so only the builder
        // is passed on.
        super("read", new Type[]{});
    }

    @SuppressWarnings("try")
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // When the plugin is disabled it returns false before intrinsify can touch the graph.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (InstrumentationData.OffHeapStorage.ReadIsolateThread.intrinsify(b)) {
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
