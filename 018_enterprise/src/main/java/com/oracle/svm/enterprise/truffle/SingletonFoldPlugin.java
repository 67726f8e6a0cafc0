package com.oracle.svm.enterprise.truffle;

import java.lang.annotation.Annotation;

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

final class SingletonFoldPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    SingletonFoldPlugin(GeneratedPluginInjectionProvider injection) {
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            // False lets the graph builder emit the original call when this plugin is switched
            // off.
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            // When folding has to wait, SingletonReplacement performs the same fold later.
            b.replacePlugin(this, targetMethod, args, SingletonReplacement.INSTANCE);
            return true;
        }

        EnterpriseTruffleSupport feature = EnterpriseTruffleSupport.singleton();
        ConstantNode constant = ConstantNode.forConstant(snippetReflection.forObject(feature), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, constant);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
