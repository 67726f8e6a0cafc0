/*
 * Folds a call into a constant for the profiling-counter CGlobalData of the
 * PgoInstrumentationSupport passed as its first argument. The plugin returns false when disabled
 * and defers through ProfilingCountersReplacement.FUNCTION when the builder asks. It folds only
 * when args[0] is a constant. In every other case it returns false so the call is left in the
 * graph, first asserting that deferral was possible.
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
 * {@link com.oracle.svm.enterprise.pgocounters.PgoInstrumentationSupport#getProfilingCounters()} which replaces the call
 * with the returned {@link CGlobalData} as a constant.
 */
final class ProfilingCountersFoldPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    ProfilingCountersFoldPlugin(GeneratedPluginInjectionProvider injection) {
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
            b.replacePlugin(this, targetMethod, args, ProfilingCountersReplacement.FUNCTION);
            return true;
        }

        if (args[0].isConstant()) {
            // Generating a constant for the global data section of the counters
            PgoInstrumentationSupport pgoInstrumentationSupport = snippetReflection.asObject(PgoInstrumentationSupport.class, args[0].asJavaConstant());
            // asObject recovers the host PgoInstrumentationSupport from the JavaConstant; the
            // assert expects a non-null object of that class, since getProfilingCounters is called
            // on it next.
            assert pgoInstrumentationSupport != null;
            CGlobalData<?> counters = pgoInstrumentationSupport.getProfilingCounters();
            // forObject wraps the host CGlobalData back into a constant, so the graph refers to
            // the counters object fixed during building instead of calling the getter.
            ConstantNode cGlobalsAsConstant = ConstantNode.forConstant(snippetReflection.forObject(counters),
                            b.getMetaAccess(), b.getGraph());
            // Push the constant
            b.push(JavaKind.Object, cGlobalsAsConstant);
            return true;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ProfilingCountersReplacement.FUNCTION);
            return true;
        }
        // Reached only when the argument is not constant and no deferral was taken; false leaves
        // the original call in place.
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        return false;
    }
}
