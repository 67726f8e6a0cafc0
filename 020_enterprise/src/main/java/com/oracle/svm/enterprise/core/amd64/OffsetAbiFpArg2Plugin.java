/*
 * Evaluates AMD64InterpreterStubs.offsetAbiFpArg2 at graph-building time and substitutes its int
 * result for the call. A disabled plugin declines; a deferring context gets a replacement that
 * uses AbiFpArg2OffsetReplacement.FUNCTION; otherwise the constant is pushed directly.
 */
package com.oracle.svm.enterprise.core.amd64;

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
 * Fold plugin that replaces a call to AMD64InterpreterStubs#offsetAbiFpArg2() with its constant
 * value.
 */
final class OffsetAbiFpArg2Plugin extends GeneratedFoldInvocationPlugin {

    @Override
    public boolean execute(GraphBuilderContext graphBuilderContext, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false hands the invocation back to the builder untouched.
        if (!graphBuilderContext.isPluginEnabled(this)) {
            return false;
        }

        if (graphBuilderContext.shouldDeferPlugin(this)) {
            // The replacement node carries the work to a later stage, and returning true stops the
            // builder from emitting an invoke.
            graphBuilderContext.replacePlugin(this, method, args, AbiFpArg2OffsetReplacement.FUNCTION);
            return true;
        }

        // The static method needs no inputs, so folding never depends on the arguments; the result
        // is pushed with int kind.
        ConstantNode intValue = ConstantNode.forConstant(JavaConstant.forInt(AMD64InterpreterStubs.offsetAbiFpArg2()), graphBuilderContext.getMetaAccess(),
                        graphBuilderContext.getGraph());
        graphBuilderContext.push(JavaKind.Int, intValue);

        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    OffsetAbiFpArg2Plugin() {
        // The name and an empty Type array select the no-argument offsetAbiFpArg2.
        super("offsetAbiFpArg2", new Type[0]);
    }
}
