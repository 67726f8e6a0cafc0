/*
 * Handles calls to a parameterless method named read by giving
 * InstrumentationData.OffHeapStorage.ReadIsolateThread.intrinsify the chance to replace them in
 * the graph being built. The call counts as handled only when intrinsify returns true; a disabled
 * plugin or a failed intrinsify returns false and leaves the call as it is.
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
final class Plugin_ReadIsolateThread_read extends GeneratedNodeIntrinsicInvocationPlugin {
    Plugin_ReadIsolateThread_read() {
        super("read", new Type[0]);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // Only the builder context is passed, since read takes no arguments.
        if (InstrumentationData.OffHeapStorage.ReadIsolateThread.intrinsify(b)) {
            return true;
        }
        return false;
    }
}
// @formatter:on

// Checkstyle: resume
