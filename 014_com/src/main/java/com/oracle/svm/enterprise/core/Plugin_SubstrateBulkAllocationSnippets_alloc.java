/*
 * During graph building, execute checks whether the plugin is enabled, defers it when asked, or
 * else hands off to doExecute. doExecute runs alloc() on the host and pushes the result as a
 * constant.
 */
package com.oracle.svm.enterprise.core;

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
 * Folds calls to {@code SubstrateBulkAllocationSnippets.alloc()}. If the plugin must be deferred,
 * the call is replaced using {@link PluginReplacementNode_SubstrateBulkAllocationSnippets_alloc}.
 */
final class Plugin_SubstrateBulkAllocationSnippets_alloc extends GeneratedFoldInvocationPlugin {
    /**
     * Injected in the constructor and used to turn the host-side alloc() result into a compiler
     * constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call unhandled by this plugin.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // When deferred, the call is recorded with the replacement function instead of being
        // folded now, and returning true marks it handled.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_SubstrateBulkAllocationSnippets_alloc.FUNCTION);
            return true;
        }
        return doExecute(b, targetMethod, args, snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // executeFold invokes the lambda at build time, so alloc() runs on the host and its object
        // becomes the folded node.
        var node = b.executeFold(targetMethod, args, () -> {
            var result = SubstrateBulkAllocationSnippets.alloc();
            return snippetReflection.forObject(result);
        });
        b.push(JavaKind.Object, node);
        return true;
    }

    Plugin_SubstrateBulkAllocationSnippets_alloc(GeneratedPluginInjectionProvider injection) {
        // Matches the no-argument method alloc, hence the empty parameter type array.
        super("alloc", new Type[0]);
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
