/*
 * Folds a call to a static method without arguments into an int constant. execute() first checks
 * that the plugin is enabled, then either hands the call to the deferred replacement function or
 * reads the IntSupplier at once and pushes its value. A subclass supplies the method name, the
 * deferred function and the supplier.
 */
package com.oracle.svm.enterprise.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.function.IntSupplier;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.PluginReplacementNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Fold plugin of an interpreter stub's layout offset (a static method without arguments): the call
 * is replaced with the offset's constant; deferred, the replacement function folds it later.
 */
public abstract class InterpreterStubOffsetPlugin extends GeneratedFoldInvocationPlugin {
    private final PluginReplacementNode.ReplacementFunction deferred;
    /**
     * Read at each fold, not when the plugin is built, so the offset is whatever the supplier
     * returns at that point.
     */
    private final IntSupplier offset;

    protected InterpreterStubOffsetPlugin(String name, PluginReplacementNode.ReplacementFunction deferred, IntSupplier offset) {
        // The empty parameter type array matches a folded method that takes no arguments.
        super(name, new Type[0]);
        this.deferred = deferred;
        this.offset = offset;
    }

    @Override
    public boolean execute(GraphBuilderContext graphBuilderContext, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // False leaves the invocation as an ordinary call.
        if (!graphBuilderContext.isPluginEnabled(this)) {
            return false;
        }
        if (graphBuilderContext.shouldDeferPlugin(this)) {
            // Records the method and arguments with the deferred function, which supplies the
            // value later; true reports the call as handled.
            graphBuilderContext.replacePlugin(this, method, args, deferred);
            return true;
        }
        // A supplier returning 16 makes the call's result the int constant 16.
        ConstantNode intValue = ConstantNode.forConstant(JavaConstant.forInt(offset.getAsInt()), graphBuilderContext.getMetaAccess(), graphBuilderContext.getGraph());
        graphBuilderContext.push(JavaKind.Int, intValue);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
