/*
 * Graph-builder plugin for the copyRawObjects node intrinsic, which needs only its first argument,
 * the compressed-operands flag, to be constant. With the flag known, it asks
 * ObjectArrayCopyNode.emitCopy to build the copy from the remaining five arguments. If that fails,
 * it defers to DelegatingCopyReplacement.FUNCTION or raises an error. A non-constant flag is
 * deferred only when the builder asks for deferral.
 */
package com.oracle.svm.enterprise.core.copying;

import java.lang.annotation.Annotation;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;

final class CopyRawObjectsPlugin extends GeneratedNodeIntrinsicInvocationPlugin {

    CopyRawObjectsPlugin() {
        super("copyRawObjects", boolean.class, Object.class, long.class, Object.class, long.class, long.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod target, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (args[0].isConstant()) {
            // Nonzero int constant, e.g. 1, means compressed operands.
            boolean compressedOperands = args[0].asJavaConstant().asInt() != 0;

            if (ObjectArrayCopyNode.emitCopy(b, compressedOperands, args[1], args[2], args[3], args[4], args[5])) {
                return true;
            } else if (b.canDeferPlugin(this)) {
                b.replacePlugin(this, target, args, DelegatingCopyReplacement.FUNCTION);
                return true;
            }
            // Reached only when emitting failed and the builder cannot defer.
            throw GraalError.shouldNotReachHere("Can't inline plugin " + b.getClass().toString());
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, target, args, DelegatingCopyReplacement.FUNCTION);
            return true;
        }
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        return false;
    }
}
