/*
 * Folds calls to the no-argument method named singleton into a build-time constant. The plugin
 * calls ProfilingState.singleton() while building the graph and pushes that object as a constant
 * node. When the builder asks for deferral, the call goes to SingletonFoldReplacement.FUNCTION
 * instead. When the plugin is disabled, execute returns false and the call is compiled as is.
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

final class SingletonFoldPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod foldMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // Returning true tells the builder the call is handled, even though the constant is
        // produced later by the replacement.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, foldMethod, args, SingletonFoldReplacement.FUNCTION);
            return true;
        }
        return doExecute(b, args, this.snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflectionProvider) {
        ConstantNode folded = ConstantNode.forConstant(snippetReflectionProvider.forObject(ProfilingState.singleton()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, folded);
        return true;
    }

    SingletonFoldPlugin(GeneratedPluginInjectionProvider gpip) {
        super("singleton", new Type[0]);
        this.snippetReflection = (SnippetReflectionProvider) gpip.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
