/*
 * Graph-builder plugin for the @Fold-annotated InaccurateProfileReport.instance. While a graph is
 * being built, a call to that method is replaced by a constant node holding the report singleton,
 * which is looked up at that moment. When the builder defers the plugin, it records
 * ReportInstanceReplacement instead, and that class pushes the same constant later.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import java.lang.annotation.Annotation;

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

final class ReportFoldPlugin extends GeneratedFoldInvocationPlugin {

    /**
     * Converts the host-side report object into a JVMCI constant that a ConstantNode can hold.
     */
    private final SnippetReflectionProvider snippetReflection;

    ReportFoldPlugin(GeneratedPluginInjectionProvider injection) {
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call unhandled by this plugin, so it is processed as an
        // ordinary invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // When deferred, the constant is produced later by ReportInstanceReplacement.replacement;
        // returning true marks the call as handled here.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, ReportInstanceReplacement.replacement);
            return true;
        }
        InaccurateProfileReport report = InaccurateProfileReport.instance();
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(report), b.getMetaAccess(), b.getGraph());
        // The pushed constant becomes the value of the folded call, so no invoke remains in the
        // graph.
        b.push(JavaKind.Object, node);
        return true;
    }
}
