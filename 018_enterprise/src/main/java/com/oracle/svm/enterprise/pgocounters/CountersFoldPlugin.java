/*
 * Folds a call into a constant object node while the graph is built. execute checks in order: it
 * returns false when the plugin is disabled and hands the call to CountersReplacement.FUNCTION
 * when the builder asks to defer. Otherwise it pushes the CGlobalData from
 * PgoInstrumentationSupport.counters() as a constant. The SnippetReflectionProvider taken from the
 * injection provider at construction turns that host object into a JavaConstant.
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

final class CountersFoldPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    CountersFoldPlugin(GeneratedPluginInjectionProvider injection) {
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
            b.replacePlugin(this, targetMethod, args, CountersReplacement.FUNCTION);
            return true;
        }
        CGlobalData<?> counters = PgoInstrumentationSupport.counters();
        // The counters object is read once here, during graph building, so the graph holds the
        // object returned at this moment instead of a call.
        ConstantNode cGlobalsAsConstant = ConstantNode.forConstant(snippetReflection.forObject(counters), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, cGlobalsAsConstant);
        return true;
    }
}
