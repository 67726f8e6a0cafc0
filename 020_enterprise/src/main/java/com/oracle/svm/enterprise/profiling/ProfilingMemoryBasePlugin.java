/*
 * Folds calls to ProfilingSupport.getProfilingMemoryBaseCGlobalData() into an object constant. The
 * constant holds the CGlobalData that the call returns during compilation and is pushed straight
 * onto the builder stack. If the builder asks to defer, ProfilingMemoryBaseReplacement performs
 * the same folding later.
 */
package com.oracle.svm.enterprise.profiling;

import com.oracle.svm.core.c.CGlobalData;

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

final class ProfilingMemoryBasePlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    ProfilingMemoryBasePlugin(GeneratedPluginInjectionProvider injection) {
        // Names the folded method; it takes no arguments, so args is never read.
        super("getProfilingMemoryBaseCGlobalData");
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext builder, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (builder.isPluginEnabled(this)) {
            if (builder.shouldDeferPlugin(this)) {
                builder.replacePlugin(this, method, args, ProfilingMemoryBaseReplacement.FUNCTION);
                return true;
            }
            // Evaluated now, while compiling, and the returned object replaces the call in the
            // graph.
            CGlobalData cGlobalData = ProfilingSupport.getProfilingMemoryBaseCGlobalData();
            // forObject wraps the host object as a JavaConstant, and ConstantNode.forConstant adds
            // that constant to the graph being built.
            ConstantNode c = ConstantNode.forConstant(snippetReflection.forObject(cGlobalData), builder.getMetaAccess(), builder.getGraph());
            builder.push(JavaKind.Object, c);
            return true;
        }
        // A disabled plugin leaves the call as an invoke.
        return false;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
