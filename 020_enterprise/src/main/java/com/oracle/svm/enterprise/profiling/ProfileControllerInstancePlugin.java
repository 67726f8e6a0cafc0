/*
 * Folds calls to ProfileController.instance() while a graph is built: instead of emitting the
 * lookup, the plugin pushes the image singleton as an object constant. When the builder asks to
 * defer, the work goes to ProfileControllerInstanceReplacement, which pushes the same constant
 * later.
 */
package com.oracle.svm.enterprise.profiling;

import java.lang.annotation.Annotation;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class ProfileControllerInstancePlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    ProfileControllerInstancePlugin(GeneratedPluginInjectionProvider injection) {
        // Binds the plugin to the no-argument method named instance.
        super("instance");
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext builder, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (builder.isPluginEnabled(this)) {
            if (builder.shouldDeferPlugin(this)) {
                builder.replacePlugin(this, method, args, ProfileControllerInstanceReplacement.FUNCTION);
                return true;
            }
            // The lookup runs while compiling, and its result is embedded in the graph as a
            // constant through the snippet reflection provider.
            ProfileController profileController = ProfileController.instance();
            ConstantNode c = ConstantNode.forConstant(snippetReflection.forObject(profileController), builder.getMetaAccess(), builder.getGraph());
            builder.push(JavaKind.Object, c);
            return true;
        }
        // False when the plugin is disabled, leaving the call as an ordinary invoke.
        return false;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
