/*
 * Replaces calls to getArrayIndexScale(JavaKind) during graph building with an int constant,
 * computed on the build host by LoaderRuntimeHook. execute returns false when the plugin is
 * disabled. When the builder asks for deferral, it hands the call to
 * ArrayIndexScaleReplacement.FUNCTION. Otherwise it folds the call at once through the static
 * doExecute.
 */
package com.oracle.svm.enterprise.core.hybrid;

import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class ArrayIndexScalePlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    ArrayIndexScalePlugin(GeneratedPluginInjectionProvider injections) {
        super("getArrayIndexScale", new Type[]{JavaKind.class});
        // The reflection provider turns the constant JavaKind argument node back into a host
        // JavaKind object that can be passed to LoaderRuntimeHook.
        snippetReflection = injections.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ArrayIndexScaleReplacement.FUNCTION);
            return true;
        }
        return doExecute(b, args, snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // Only a constant kind can be folded. A non-constant argument returns false, so the
        // builder handles the call itself.
        if (args[0].isConstant()) {
            JavaKind kind = snippetReflection.asObject(JavaKind.class, args[0].asJavaConstant());
            assert kind != null;
            ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(LoaderRuntimeHook.getArrayIndexScale(kind)), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Int, node);
            return true;
        }
        return false;
    }
}
