/*
 * Folds calls to ProfilingController.instance() into a constant that holds the controller
 * singleton while graphs are built. execute either folds at once through doExecute or, when the
 * builder defers plugins, records InstanceReplacementFunction, which later calls the same
 * doExecute. The reflection provider is taken from the injection provider given to the
 * constructor.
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

final class InstancePlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider reflectionProvider;

    @Override
    public boolean execute(GraphBuilderContext b,
                           ResolvedJavaMethod targetMethod,
                           InvocationPlugin.Receiver receiver,
                           ValueNode[] args) {

        // Returning false tells the builder this plugin did not handle the call.
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            // Records the target and arguments with the replacement function instead of folding
            // now; true marks the call as handled.
            b.replacePlugin(this, targetMethod, args, InstanceReplacementFunction.FUNCTION);
            return true;
        }

        return doExecute(b, args, reflectionProvider);
    }

    static boolean doExecute(GraphBuilderContext b,
                             ValueNode[] args,
                             SnippetReflectionProvider reflectionProvider) {
        // Looks up the singleton at build time and wraps it as an object constant; args is ignored
        // because instance() takes none.
        ConstantNode mirror = ConstantNode.forConstant(
                reflectionProvider.forObject(ProfilingController.instance()), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, mirror);
        return true;
    }

    InstancePlugin(GeneratedPluginInjectionProvider injection) {
        // Matches a method named instance with no parameters.
        super("instance", new Type[]{});
        reflectionProvider = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
