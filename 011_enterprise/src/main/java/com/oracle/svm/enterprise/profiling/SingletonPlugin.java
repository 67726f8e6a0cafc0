/*
 * Follows the same two paths as InstancePlugin, for ProfilingJFRSampler. execute either folds at
 * once through doExecute or, when the builder defers plugins, records
 * SingletonReplacementFunction, which later runs the same doExecute. The reflection provider is
 * fetched from the injection provider at construction.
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

/**
 * Replaces calls to ProfilingJFRSampler.singleton() with that singleton embedded as a graph constant.
 */
final class SingletonPlugin extends GeneratedFoldInvocationPlugin {

    /**
     * Used only on the immediate path; the deferred path takes the reflection provider from the
     * injection provider passed to replace.
     */
    private final SnippetReflectionProvider reflectionProvider;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false tells the builder this plugin did not handle the call.
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            // Passes the target method and arguments along so the deferred replacement can run
            // doExecute with them; true marks the call as handled.
            b.replacePlugin(this, targetMethod, args, SingletonReplacementFunction.FUNCTION);
            return true;
        }

        return doExecute(b, args, reflectionProvider);
    }

    static boolean doExecute(GraphBuilderContext b,
                             ValueNode[] args,
                             SnippetReflectionProvider reflectionProvider) {
        // ProfilingJFRSampler must already be registered in the builder when this runs.
        ConstantNode mirror = ConstantNode.forConstant(
                reflectionProvider.forObject(ProfilingJFRSampler.singleton()), b.getMetaAccess(), b.getGraph());
        // args is ignored because singleton() takes none; the pushed constant stands in for the
        // call's result.
        b.push(JavaKind.Object, mirror);
        return true;
    }

    SingletonPlugin(GeneratedPluginInjectionProvider injection) {
        // The plugin is keyed by the name "singleton" with no parameters, matching
        // ProfilingJFRSampler.singleton().
        super("singleton", new Type[]{});
        reflectionProvider = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
