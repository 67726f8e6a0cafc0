/*
 * Fold plugin for ProfilingInstrumentation.singleton(). It replaces the call with the registered
 * instrumentation object as a constant. When the builder asks for deferral, it registers
 * ObjectSingletonReplacement, which does the same later.
 */
package com.oracle.svm.enterprise.hosted.profilingframework.instrument;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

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

final class SingletonFoldPlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    SingletonFoldPlugin(GeneratedPluginInjectionProvider injection) {
        // Matches a method named singleton with no parameters.
        super("singleton", new Type[0]);
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod r, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin leaves the call unhandled.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // When deferral is requested, the replacement runs later and the call is still reported as
        // handled.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, r, args, ObjectSingletonReplacement.FUNCTION);
            return true;
        }
        ProfilingInstrumentation instrumentation = ProfilingInstrumentation.singleton();

        // The singleton is embedded as an object constant and pushed as the call's result, so the
        // call does not remain in the graph.
        ConstantNode instrumentationNode = ConstantNode.forConstant(snippetReflection.forObject(instrumentation), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, instrumentationNode);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        // Identifies the plugin as handling a @Fold method.
        return Fold.class;
    }
}
