/*
 * Folds the static PGOProfilingSupport.instance() call into an object constant that holds whatever
 * the method returns in the image builder. execute first checks whether the plugin is enabled. It
 * then either defers the call through the replacement's FUNCTION or folds it at once in doExecute,
 * which wraps the result with the injected SnippetReflectionProvider.
 */
package com.oracle.svm.enterprise.profiling;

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
 * Folds calls to {@code PGOProfilingSupport.instance()} into the constant it returns; a deferred
 * call is folded later by {@link PluginReplacementNode_PGOProfilingSupport_instance}.
 */
final class Plugin_PGOProfilingSupport_instance extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    Plugin_PGOProfilingSupport_instance(GeneratedPluginInjectionProvider injection) {
        super("instance", new Type[0]);
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    /**
     * Returning false leaves the call unhandled by this plugin. A deferred call counts as handled,
     * so it returns true.
     */
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_PGOProfilingSupport_instance.FUNCTION);
            return true;
        }
        return doExecute(b, args, snippetReflection);
    }

    /**
     * The target has no receiver, so args is not read. Each call asks instance() again and pushes
     * one Object-kind constant.
     */
    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        PGOProfilingSupport result = PGOProfilingSupport.instance();
        b.push(JavaKind.Object, ConstantNode.forConstant(snippetReflection.forObject(result), b.getMetaAccess(), b.getGraph()));
        return true;
    }
}
