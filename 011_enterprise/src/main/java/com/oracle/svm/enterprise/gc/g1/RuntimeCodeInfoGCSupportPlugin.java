/*
 * Graph-builder plugin that folds getRuntimeCodeInfoGCSupport into an object constant when its
 * receiver is a constant GcRuntime. execute declines if disabled and defers to
 * RuntimeCodeInfoGCSupportFunction.FUNCTION when asked. Otherwise doExecute uses the injected
 * SnippetReflectionProvider twice: once to unwrap the receiver and once to wrap the returned
 * object as a constant.
 */
package com.oracle.svm.enterprise.gc.g1;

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
 * Folds calls to getRuntimeCodeInfoGCSupport on a constant receiver into a constant.
 */
final class RuntimeCodeInfoGCSupportPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, RuntimeCodeInfoGCSupportFunction.FUNCTION);
            return true;
        }

        return doExecute(b, args, snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // Only a constant receiver can be unwrapped on the build side; otherwise false leaves the
        // call in the graph.
        if (args[0].isConstant()) {
            GcRuntime runtime = snippetReflection.asObject(GcRuntime.class, args[0].asJavaConstant());
            assert runtime != null;
            // The support object is wrapped as a constant, so folded code refers to the instance
            // the receiver returned at build time.
            ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(runtime.getRuntimeCodeInfoGCSupport()),
                            b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, node);
            return true;
        } else {
            return false;
        }
    }

    RuntimeCodeInfoGCSupportPlugin(GeneratedPluginInjectionProvider injectionProvider) {
        super("getRuntimeCodeInfoGCSupport", Receiver.class);
        this.snippetReflection = injectionProvider.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
