/*
 * Graph-builder plugin that folds every call to getDebugLevel into an object constant holding the
 * value G1GcOptions.getDebugLevel() returns while the graph is built. execute returns false when
 * the plugin is disabled, defers to DebugLevelFunction.FUNCTION when the builder asks for
 * deferral, and otherwise pushes the constant through doExecute.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class DebugLevelPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, DebugLevelFunction.FUNCTION);
            return true;
        }

        return doExecute(b, args, snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // No receiver or argument is inspected; the value is read on the build side and embedded
        // as a constant, so doExecute always succeeds.
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(G1GcOptions.getDebugLevel()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }

    DebugLevelPlugin(GeneratedPluginInjectionProvider injectionProvider) {
        super("getDebugLevel");
        this.snippetReflection = injectionProvider.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
