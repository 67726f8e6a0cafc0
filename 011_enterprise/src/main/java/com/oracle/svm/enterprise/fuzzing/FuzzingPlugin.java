/*
 * Handles a matched call in one of three ways: execute returns false when the plugin is disabled,
 * leaving the invoke; leaves a replacement node for FuzzingReplacement.FUNCTION when the builder
 * defers it; and otherwise folds at once. The fold lives in the static doExecute, which takes the
 * reflection provider as a parameter and so needs no plugin instance.
 */
package com.oracle.svm.enterprise.fuzzing;

import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Folds calls to FuzzingInstrumentation.singleton() into the object it returns, embedded as a graph constant.
 */
final class FuzzingPlugin extends GeneratedFoldInvocationPlugin {

    /**
     * Taken from the injection provider once, at construction.
     */
    private final SnippetReflectionProvider snippetReflection;

    FuzzingPlugin(GeneratedPluginInjectionProvider injection) {
        // Matches a method named singleton with no parameters.
        super("singleton", new Type[]{});
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            // Returning true tells the builder the call is handled, though the constant appears
            // only when the replacement node is processed.
            b.replacePlugin(this, targetMethod, args, FuzzingReplacement.FUNCTION);
            return true;
        }
        return doExecute(b, args, snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // The object read here during the build becomes an embedded constant, so the compiled code
        // refers to that exact object and makes no call.
        Object result = FuzzingInstrumentation.singleton();
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(result), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }
}
