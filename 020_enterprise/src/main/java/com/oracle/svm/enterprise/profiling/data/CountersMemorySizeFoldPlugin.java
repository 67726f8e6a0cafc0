/*
 * Folds calls to getProfilingCountersMemorySize while a graph is being built. When the receiver is
 * a compile-time constant ProfilingDataCounterStore, the call is replaced by a constant node
 * holding that store's memory-size CGlobalData symbol. Otherwise the plugin either defers itself
 * through replacePlugin with ProfilingCountersSizeReplacement.FUNCTION or declines the call.
 * getSource reports Fold, so the plugin acts for a Fold-annotated method.
 */
package com.oracle.svm.enterprise.profiling.data;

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

import org.graalvm.nativeimage.c.type.CLongPointer;

final class CountersMemorySizeFoldPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    CountersMemorySizeFoldPlugin(GeneratedPluginInjectionProvider injection) {
        super("getProfilingCountersMemorySize", InvocationPlugin.Receiver.class);
        // Converts between compiler constants and host objects, both to unwrap the receiver and to
        // wrap the returned symbol.
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false, so the invocation is not handled here.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // Deferral is checked before the constant case, so a deferring context never gets the
        // folded constant here.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ProfilingCountersSizeReplacement.FUNCTION);
            return true;
        }
        // Folding needs the receiver's actual host object, which exists only when the argument is
        // a constant.
        if (args[0].isConstant()) {
            ProfilingDataCounterStore instance = snippetReflection.asObject(ProfilingDataCounterStore.class, args[0].asJavaConstant());
            assert instance != null;
            CGlobalData<CLongPointer> dataSymbol = instance.getProfilingCountersMemorySize();
            // The CGlobalData object itself becomes an object constant in the graph, not the
            // memory it describes.
            ConstantNode replacementData = ConstantNode.forConstant(snippetReflection.forObject(dataSymbol), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, replacementData);
            return true;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ProfilingCountersSizeReplacement.FUNCTION);
            return true;
        }

        // A non-constant receiver that cannot be deferred is left unhandled; the assertion
        // requires that deferral was at least possible.
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        return false;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
