/*
 * Folds calls to ProfilingData.pathProfilingInstrumentation() during graph building. For a
 * constant ProfilingData receiver, it pushes the PathProfilingSupport object held by that instance
 * as an object constant, so compiled code refers to it directly. Non-constant receivers are
 * deferred through PathInstrumentationFunction.FUNCTION when the context asks for deferral, and
 * are otherwise left to the ordinary call path.
 */
package com.oracle.svm.enterprise.profiling.data;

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

import com.oracle.svm.enterprise.profiling.path.PathProfilingSupport;

final class PathInstrumentationPlugin extends GeneratedFoldInvocationPlugin {
    @Override
    public boolean execute(GraphBuilderContext context, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // A disabled plugin declines with false, while an early deferral request replaces the call
        // with PathInstrumentationFunction.FUNCTION and returns true.
        if (!context.isPluginEnabled(this)) {
            return false;
        } else if (context.shouldDeferPlugin(this)) {
            context.replacePlugin(this, targetMethod, args, PathInstrumentationFunction.FUNCTION);
        } else {
            // The receiver in args[0] must be a compile-time constant, since its
            // PathProfilingSupport is fetched from the host-side object; that field is set only
            // when path profiling was enabled at construction.
            if (args[0].isConstant()) {
                ProfilingData profilingData = snippetReflection.asObject(ProfilingData.class, args[0].asJavaConstant());
                assert profilingData != null;
                PathProfilingSupport pathProfiling = profilingData.pathProfilingInstrumentation();
                var constant = snippetReflection.forObject(pathProfiling);
                var node = ConstantNode.forConstant(constant, context.getMetaAccess(), context.getGraph());
                context.push(JavaKind.Object, node);
                return true;
            }
            if (context.shouldDeferPlugin(this)) {
                context.replacePlugin(this, targetMethod, args, PathInstrumentationFunction.FUNCTION);
            } else {
                // Declining keeps the call unfolded; the assertion checks that the context was
                // able to defer.
                assert context.canDeferPlugin(this) : context.getClass().toString() + " " + args[0];
                return false;
            }
        }
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    private final SnippetReflectionProvider snippetReflection;

    PathInstrumentationPlugin(GeneratedPluginInjectionProvider injection) {
        // The name matches the folded accessor, and the injected SnippetReflectionProvider
        // converts between compiler constants and host objects.
        super("pathProfilingInstrumentation", InvocationPlugin.Receiver.class);
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
