/*
 * Folds calls to BuildReportData.instance() while graphs are built. When the plugin is enabled and
 * not deferred, it looks up the singleton in the builder and pushes it as an object constant. When
 * deferred, it leaves a replacement that InstanceReplacement later resolves the same way.
 */
package com.oracle.svm.enterprise.diagnostics.data;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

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

final class InstanceFoldPlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider reflection;

    InstanceFoldPlugin(GeneratedPluginInjectionProvider injection) {
        // Matches the method named instance that takes no parameters.
        super("instance", new Type[0]);
        this.reflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call to be compiled as an ordinary invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, InstanceReplacement.FUNCTION);
            return true;
        }

        // This runs inside the image builder, where the singleton is registered, so the constant
        // is the builder's own instance.
        BuildReportData instance = BuildReportData.instance();
        ValueNode constant = ConstantNode.forConstant(reflection.forObject(instance), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constant);
        return true;
    }
}
