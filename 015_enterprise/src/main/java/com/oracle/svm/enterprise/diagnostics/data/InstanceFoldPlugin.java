package com.oracle.svm.enterprise.diagnostics.data;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.api.replacements.Fold;
import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;

final class InstanceFoldPlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider reflection;

    InstanceFoldPlugin(GeneratedPluginInjectionProvider injection) {
        // Matches the method "instance" taking no arguments.
        super("instance", new Type[0]);
        this.reflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call as an ordinary invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        // When the graph builder asks to defer, folding is handed to InstanceReplacement and the
        // call counts as handled.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, InstanceReplacement.FUNCTION);
            return true;
        }

        BuildReportData instance = BuildReportData.instance();
        ValueNode constant = ConstantNode.forConstant(reflection.forObject(instance), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constant);
        return true;
    }
}
