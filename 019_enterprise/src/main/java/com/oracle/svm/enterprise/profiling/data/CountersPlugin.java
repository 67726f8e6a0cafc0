/*
 * Compile-time folding plugin for the @Fold-annotated counters() accessor of ProfilingData. When
 * the receiver is a constant ProfilingData object, the call is replaced by a constant node holding
 * the CGlobalData that counters() returns. Otherwise the call is deferred as
 * CountersFunction.FUNCTION or left as an ordinary call. The SnippetReflectionProvider taken at
 * construction converts compiler constants to host objects and back.
 */
package com.oracle.svm.enterprise.profiling.data;

import com.oracle.svm.core.c.CGlobalData;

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

final class CountersPlugin extends GeneratedFoldInvocationPlugin {
    @Override
    public boolean execute(GraphBuilderContext context, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false so the graph builder handles the invocation itself. A
        // requested deferral replaces the call with CountersFunction.FUNCTION and reports it as
        // handled.
        if (!context.isPluginEnabled(this)) {
            return false;
        } else if (context.shouldDeferPlugin(this)) {
            context.replacePlugin(this, targetMethod, args, CountersFunction.FUNCTION);
        } else {
            // args[0] is the receiver, and only a constant receiver can be folded, because its
            // ProfilingData object must be read at build time to reach the counters global.
            if (args[0].isConstant()) {
                ProfilingData profilingData = snippetReflection.asObject(ProfilingData.class, args[0].asJavaConstant());
                assert profilingData != null;
                CGlobalData counters = profilingData.counters();
                var constant = snippetReflection.forObject(counters);
                var node = ConstantNode.forConstant(constant, context.getMetaAccess(), context.getGraph());
                context.push(JavaKind.Object, node);
                return true;
            }
            if (context.shouldDeferPlugin(this)) {
                context.replacePlugin(this, targetMethod, args, CountersFunction.FUNCTION);
            } else {
                // Returning false keeps the plain call; the assertion checks that this context
                // could have deferred the plugin.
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

    CountersPlugin(GeneratedPluginInjectionProvider injection) {
        // The name matches the folded accessor, and the injected SnippetReflectionProvider is the
        // only state the plugin keeps.
        super("counters", InvocationPlugin.Receiver.class);
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
