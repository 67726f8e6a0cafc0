/*
 * Lets a call to copyRawObjects be replaced during parsing by whatever
 * RawObjectMemCopyNode.intrinsify builds. execute reads the first argument as the disjoint flag
 * and passes the other five arguments on in their original order.
 */
package com.oracle.svm.enterprise.core.copying;

import java.lang.reflect.Type;

import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Invocation plugin for copyRawObjects: with a constant disjoint flag the call becomes a
 * RawObjectMemCopyNode; otherwise the call is left as it is.
 */
final class Plugin_RawObjectMemCopyNode_copyRawObjects extends GeneratedNodeIntrinsicInvocationPlugin {
    Plugin_RawObjectMemCopyNode_copyRawObjects() {
        // The parameter types must match the intrinsic's signature exactly, or the plugin is never
        // applied to the call.
        super("copyRawObjects", new Type[]{boolean.class, Object.class, long.class, Object.class, long.class, long.class});
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // The constant check comes before args[0].asJavaConstant() is read, because that read
        // needs a constant.
        if (!b.isPluginEnabled(this) || !args[0].isConstant()) {
            return false;
        }
        // A boolean constant is held as an int, so any nonzero value means disjoint, for example
        // 1.
        boolean disjoint = args[0].asJavaConstant().asInt() != 0;
        // The result of intrinsify is returned as it is, so intrinsify can also decline the call.
        return RawObjectMemCopyNode.intrinsify(b, disjoint, args[1], args[2], args[3], args[4], args[5]);
    }
}
