package com.oracle.svm.enterprise.core.aarch64;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Fold plugin that replaces a call to AArch64InterpreterStubs#offsetAbiFpArg7() with its constant value; deferred, the
 * call is folded later by FpArg7OffsetFunction.
 */
final class OffsetAbiFpArg7Plugin extends GeneratedFoldInvocationPlugin {

    @Override
    public boolean execute(GraphBuilderContext graphBuilderContext, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!graphBuilderContext.isPluginEnabled(this)) {
            return false;
        }
        if (graphBuilderContext.shouldDeferPlugin(this)) {
            graphBuilderContext.replacePlugin(this, method, args, FpArg7OffsetFunction.FUNCTION);
            return true;
        }
        ConstantNode intValue = ConstantNode.forConstant(JavaConstant.forInt(AArch64InterpreterStubs.offsetAbiFpArg7()), graphBuilderContext.getMetaAccess(),
                        graphBuilderContext.getGraph());
        graphBuilderContext.push(JavaKind.Int, intValue);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    OffsetAbiFpArg7Plugin() {
        super("offsetAbiFpArg7", new Type[0]);
    }
}
