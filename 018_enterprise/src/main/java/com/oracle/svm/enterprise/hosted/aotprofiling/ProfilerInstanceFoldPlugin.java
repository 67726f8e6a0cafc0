/*
 * Supplies the build-time value of a @Fold method as a graph constant. The AOTProfiler singleton
 * is fetched while the graph is built and pushed as an object constant, so compiled code carries
 * the profiler object instead of a call. When the context defers the plugin,
 * ProfilerInstanceReplacement does the same work later.
 */
package com.oracle.svm.enterprise.hosted.aotprofiling;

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

final class ProfilerInstanceFoldPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // Returning false leaves the invocation unhandled by this plugin.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            // A replacement node stands in for the call, and ProfilerInstanceReplacement later
            // pushes the same constant; returning true marks the call as handled.
            b.replacePlugin(this, targetMethod, args, ProfilerInstanceReplacement.INSTANCE);
            return true;
        }
        final AOTProfiler profiler = AOTProfiler.instance();
        final ConstantNode profilerConstant = ConstantNode.forConstant(snippetReflection.forObject(profiler), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, profilerConstant);
        return true;
    }

    ProfilerInstanceFoldPlugin(GeneratedPluginInjectionProvider injection) {
        super();
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

}
