/*
 * Folds calls to ProfileStreamController.instance() during graph building into a constant that
 * holds the build-time singleton object. The call stays a normal invocation when the plugin is
 * disabled, and is handed to ProfileStreamInstanceReplacement when the context asks for deferral.
 * Otherwise the constant is pushed as the call's result. The snippet reflection provider is taken
 * from the injection provider at construction, and it turns the host object into a compiler
 * constant.
 */
package com.oracle.svm.enterprise.profiling;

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

final class ProfileStreamInstancePlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext context, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!context.isPluginEnabled(this)) {
            return false;
        }
        if (context.shouldDeferPlugin(this)) {
            // Returning true tells the builder that the call has been handled, here by the
            // deferred replacement.
            context.replacePlugin(this, targetMethod, args, ProfileStreamInstanceReplacement.FUNCTION);
            return true;
        }
        ProfileStreamController instance = ProfileStreamController.instance();
        ConstantNode result = ConstantNode.forConstant(snippetReflection.forObject(instance), context.getMetaAccess(), context.getGraph());
        context.push(JavaKind.Object, result);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    ProfileStreamInstancePlugin(GeneratedPluginInjectionProvider injections) {
        // Matches a method named instance that takes no parameters, which is the signature of the
        // folded accessor.
        super("instance", new Type[0]);
        this.snippetReflection = (SnippetReflectionProvider) injections.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
