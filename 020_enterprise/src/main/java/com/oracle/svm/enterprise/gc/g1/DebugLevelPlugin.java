/*
 * Folds each call to getDebugLevel into the DebugLevel object that GCOptions.getDebugLevel()
 * returns while the graph is being built, and embeds that object as a constant. The injected
 * SnippetReflectionProvider wraps the host object as a compiler constant. A deferred call goes to
 * DebugLevelFunction instead.
 */
package com.oracle.svm.enterprise.gc.g1;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class DebugLevelPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Comes from the injection provider at construction and is used only to turn the host
     * DebugLevel into a JavaConstant.
     */
    private final SnippetReflectionProvider snippetReflection;

    DebugLevelPlugin(GeneratedPluginInjectionProvider injection) {
        super("getDebugLevel", new Type[] {});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) return false;

        // Under deferral the call still counts as handled (true), because replacePlugin records it
        // for later evaluation instead of leaving a plain invoke.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, DebugLevelFunction.FUNCTION);
            return true;
        }
        // The level is read when this call site is parsed, and the graph keeps that object as a
        // constant, so no lookup happens at run time.
        final DebugLevel level = GCOptions.getDebugLevel();
        final ConstantNode levelNode = ConstantNode.forConstant(snippetReflection.forObject(level), b.getMetaAccess(), b.getGraph());
        // Object kind matches the reference the folded method returns.
        b.push(JavaKind.Object, levelNode);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
