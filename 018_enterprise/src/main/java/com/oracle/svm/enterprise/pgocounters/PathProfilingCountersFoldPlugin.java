/*
 * Folds a call whose first argument is a PgoInstrumentationSupport into a constant for its
 * path-profiling CGlobalData. execute tries three outcomes in order: false if the plugin is
 * disabled, a rewrite through PathCountersReplacement.FUNCTION if the builder defers, and a pushed
 * constant if args[0] is already a constant. When none applies it returns false, leaving the call
 * unfolded, after asserting that this builder could have deferred.
 */
package com.oracle.svm.enterprise.pgocounters;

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

/**
 * Plugin for the {@link Fold} annotated method
 * {@link com.oracle.svm.enterprise.pgocounters.PgoInstrumentationSupport#getPathProfilingCounters()} which replaces the call
 * with the returned {@link CGlobalData} as a constant.
 */
final class PathProfilingCountersFoldPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    PathProfilingCountersFoldPlugin(GeneratedPluginInjectionProvider injection) {
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PathCountersReplacement.FUNCTION);
            return true;
        }

        // Only a constant argument can be turned back into a host object; a non-constant args[0]
        // has no value to fold during graph building.
        if (args[0].isConstant()) {
            // Generating a constant for the global data section of the counters
            PgoInstrumentationSupport pgoInstrumentationSupport = snippetReflection.asObject(PgoInstrumentationSupport.class, args[0].asJavaConstant());
            assert pgoInstrumentationSupport != null;
            CGlobalData<?> counters = pgoInstrumentationSupport.getPathProfilingCounters();
            // snippetReflection works in both directions: asObject above unwraps the argument, and
            // forObject here wraps the resulting counters so ConstantNode can embed them.
            ConstantNode cGlobalsAsConstant = ConstantNode.forConstant(snippetReflection.forObject(counters),
                            b.getMetaAccess(), b.getGraph());
            // Push the constant
            b.push(JavaKind.Object, cGlobalsAsConstant);
            return true;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PathCountersReplacement.FUNCTION);
            return true;
        }
        // The message names the builder class and the argument, which identifies the call site if
        // the assertion fails.
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        return false;
    }
}
