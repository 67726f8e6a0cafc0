/*
 * Folds calls to ProfilingData.pathCounters() while the graph is built. A constant ProfilingData
 * receiver is resolved to its host object, and the path counter CGlobalData it returns is pushed
 * as an object constant. Non-constant receivers are either deferred by replacement with
 * PathCountersFunction.FUNCTION or left as ordinary calls, and a disabled plugin never intervenes.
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

final class PathCountersPlugin extends GeneratedFoldInvocationPlugin {

    @Override
    public boolean execute(GraphBuilderContext context, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // Disabled means the call is not handled here; a deferral request swaps in
        // PathCountersFunction.FUNCTION and counts as handled.
        if (!context.isPluginEnabled(this)) {
            return false;
        } else if (context.shouldDeferPlugin(this)) {
            context.replacePlugin(this, targetMethod, args, PathCountersFunction.FUNCTION);
        } else {
            // Folding needs the receiver's value at build time; ProfilingData only assigns the
            // path counter global in its constructor when path profiling is enabled.
            if (args[0].isConstant()) {
                ProfilingData profilingData = snippetReflection.asObject(ProfilingData.class, args[0].asJavaConstant());
                assert profilingData != null;
                CGlobalData counters = profilingData.pathCounters();
                var constant = snippetReflection.forObject(counters);
                var node = ConstantNode.forConstant(constant, context.getMetaAccess(), context.getGraph());
                context.push(JavaKind.Object, node);
                return true;
            }
            if (context.shouldDeferPlugin(this)) {
                context.replacePlugin(this, targetMethod, args, PathCountersFunction.FUNCTION);
            } else {
                // Without deferral the plugin declines with false, and the assertion requires that
                // this context could have deferred it.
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

    PathCountersPlugin(GeneratedPluginInjectionProvider injection) {
        // The name matches the folded pathCounters accessor, and the injected
        // SnippetReflectionProvider is the plugin's only state.
        super("pathCounters", InvocationPlugin.Receiver.class);
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
