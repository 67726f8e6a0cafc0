/*
 * Folds profilingMemoryBaseNode on a constant OffHeapStorage. The method runs in the image
 * builder, and the FloatingNode it returns is wrapped as an object constant before being pushed.
 * What is wrapped is the node object itself, not a value it computes. execute first checks whether
 * the plugin is enabled, then defers the call to the replacement's FUNCTION or folds it at once in
 * doExecute.
 */
package com.oracle.svm.enterprise.profiling.framework;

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
import jdk.graal.compiler.nodes.calc.FloatingNode;

/**
 * Folds calls to {@code OffHeapStorage.profilingMemoryBaseNode()} into the constant it returns for
 * the constant receiver; a deferred call is folded later by {@link
 * PluginReplacementNode_OffHeapStorage_profilingMemoryBaseNode}.
 */
final class Plugin_OffHeapStorage_profilingMemoryBaseNode extends GeneratedFoldInvocationPlugin {
    /**
     * Injected once. It converts the receiver constant to a host object and converts the returned
     * node into a constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    Plugin_OffHeapStorage_profilingMemoryBaseNode(GeneratedPluginInjectionProvider injection) {
        super("profilingMemoryBaseNode", new Type[0]);
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    /**
     * Returns false only for a disabled plugin. Both other paths return true, having either
     * recorded or completed the fold.
     */
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_OffHeapStorage_profilingMemoryBaseNode.FUNCTION);
            return true;
        }
        return doExecute(b, args, snippetReflection);
    }

    /**
     * asJavaConstant is read from args[0] directly, so the receiver must already be a constant
     * when this runs.
     */
    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // The receiver is the first argument, a constant when the call folds.
        OffHeapStorage receiver = snippetReflection.asObject(OffHeapStorage.class, args[0].asJavaConstant());
        FloatingNode result = receiver.profilingMemoryBaseNode();
        b.push(JavaKind.Object, ConstantNode.forConstant(snippetReflection.forObject(result), b.getMetaAccess(), b.getGraph()));
        return true;
    }
}
