/*
 * Folds calls to DebugOptions.getSourceLevelDebugFilter into a constant holding the filter
 * predicate obtained at build time. When the builder defers plugins,
 * SourceLevelDebugFilterReplacement produces the same constant later; otherwise it is pushed at
 * once.
 */
package com.oracle.svm.enterprise.core;

import java.lang.annotation.Annotation;
import java.util.function.Predicate;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;

final class SourceLevelDebugFilterFoldPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Wraps the predicate object so it can be embedded as a graph constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    SourceLevelDebugFilterFoldPlugin(GeneratedPluginInjectionProvider injection) {
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // false means the plugin did not apply and the call stays.
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        // The deferred path must yield the same value as the immediate path below.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, SourceLevelDebugFilterReplacement.instance);
            return true;
        }

        Predicate<String> sourceLevelDebugFilter = DebugOptions.getSourceLevelDebugFilter();
        // The predicate object itself becomes the constant, so its behaviour is fixed by the
        // object present at build time.
        ConstantNode valueNode = ConstantNode.forConstant(snippetReflection.forObject(sourceLevelDebugFilter), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, valueNode);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
