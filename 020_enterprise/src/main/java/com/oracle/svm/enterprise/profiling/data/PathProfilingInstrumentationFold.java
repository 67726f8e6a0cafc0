/*
 * Folds getPathProfilingInstrumentation calls on a ProfilingDataCounterStore into a constant
 * during graph building. Unlike the CGlobalData folds, the value pushed is a PathProfilingFeature
 * object: a constant receiver is resolved to the store, the getter runs at build time, and its
 * result becomes an object constant. Deferring contexts instead get a replacement handled by
 * PathProfilingReplacement.FUNCTION.
 */
package com.oracle.svm.enterprise.profiling.data;

import com.oracle.svm.enterprise.profiling.path.PathProfilingFeature;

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

final class PathProfilingInstrumentationFold extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    PathProfilingInstrumentationFold(GeneratedPluginInjectionProvider injection) {
        // Matched by name with only a receiver parameter, so args[0] holds the store.
        super("getPathProfilingInstrumentation", new Type[]{Receiver.class});
        this.snippetReflection = ((SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class));
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, Receiver unbox, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // Deferral is decided first, before the receiver is inspected, so the replacement path is
        // taken whenever the context asks for it.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, PathProfilingReplacement.FUNCTION);
            return true;
        }
        if (args[0].isConstant()) {
            ProfilingDataCounterStore target = this.snippetReflection.asObject(ProfilingDataCounterStore.class,
                    args[0].asJavaConstant());
            assert target != null;
            PathProfilingFeature symbol = target.getPathProfilingInstrumentation();
            ConstantNode constant = ConstantNode.forConstant(snippetReflection.forObject(symbol), b.getMetaAccess(),
                    b.getGraph());
            b.push(JavaKind.Object, constant);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, PathProfilingReplacement.FUNCTION);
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
