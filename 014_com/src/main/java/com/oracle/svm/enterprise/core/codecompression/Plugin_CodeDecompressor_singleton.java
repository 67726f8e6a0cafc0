/*
 * Replaces a call to CodeDecompressor.singleton() with an object constant while a method graph is
 * built. execute returns false when the plugin is disabled. When folding must be deferred, it
 * hands the call to a replacement node. Otherwise it folds the call through doExecute.
 */
package com.oracle.svm.enterprise.core.codecompression;

import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Invocation plugin that folds calls to {@code CodeDecompressor.singleton()} into a constant.
 */
final class Plugin_CodeDecompressor_singleton extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_CodeDecompressor_singleton.FUNCTION);
            return true;
        }
        return doExecute(b, targetMethod, args, snippetReflection);
    }

    /**
     * Static and given the provider as a parameter, so it needs no plugin instance; the lambda
     * runs CodeDecompressor.singleton() and wraps the result as a constant for the context's fold.
     */
    static boolean doExecute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        ValueNode node = b.executeFold(targetMethod, args, () -> {
            CodeDecompressor result = CodeDecompressor.singleton();
            return snippetReflection.forObject(result);
        });
        b.push(JavaKind.Object, node);
        return true;
    }

    Plugin_CodeDecompressor_singleton(GeneratedPluginInjectionProvider injection) {
        // The name and the empty parameter-type array describe the no-argument singleton() method
        // that this plugin is matched against.
        super("singleton", new Type[]{});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

}
