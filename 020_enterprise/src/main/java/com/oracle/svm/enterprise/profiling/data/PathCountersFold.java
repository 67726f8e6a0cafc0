/*
 * Folds getPathCounters calls on a ProfilingDataCounterStore into a constant during graph
 * building. A constant receiver is turned back into the store object, its getPathCounters runs at
 * build time, and the returned CGlobalData is pushed as an object constant; a context that asks to
 * defer instead records the call for PathCountersReplacement.FUNCTION to fold later.
 */
package com.oracle.svm.enterprise.profiling.data;

import com.oracle.svm.core.c.CGlobalData;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class PathCountersFold extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    PathCountersFold(GeneratedPluginInjectionProvider injection) {
        // The signature lists just the receiver, so args[0] is the store being queried.
        super("getPathCounters", new Type[]{Receiver.class});
        this.snippetReflection = ((SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class));
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, Receiver unbox, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // Checked ahead of the constant test, so deferral wins even for a constant receiver.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, PathCountersReplacement.FUNCTION);
            return true;
        }
        if (args[0].isConstant()) {
            ProfilingDataCounterStore target = this.snippetReflection.asObject(ProfilingDataCounterStore.class, args[0].asJavaConstant());
            assert target != null;
            CGlobalData symbol = target.getPathCounters();
            ConstantNode constant = ConstantNode.forConstant(snippetReflection.forObject(symbol), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, constant);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, PathCountersReplacement.FUNCTION);
            return true;
        } else {
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
            return false;
        }
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
