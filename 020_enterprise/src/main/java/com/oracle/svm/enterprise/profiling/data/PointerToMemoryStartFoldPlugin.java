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

import org.graalvm.nativeimage.c.type.WordPointer;

/**
 * Folds calls to getPointerToPointerToMemoryStart while a graph is being built. A constant
 * ProfilingDataCounterStore receiver lets the call be replaced by a constant node carrying that
 * store's memory-start CGlobalData word symbol. Non-constant receivers are either deferred through
 * replacePlugin with PointerToMemoryStartReplacement.FUNCTION or left unhandled. Returning Fold
 * from getSource ties the plugin to a Fold-annotated method.
 */
final class PointerToMemoryStartFoldPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    PointerToMemoryStartFoldPlugin(GeneratedPluginInjectionProvider injection) {
        super("getPointerToPointerToMemoryStart", InvocationPlugin.Receiver.class);
        // Used to unwrap the receiver constant into a host object and to wrap the resulting symbol
        // as a constant.
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // When this plugin is disabled, returning false leaves the call unhandled.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // A context that asks for deferral gets a replacement registration, even if the receiver
        // is constant.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PointerToMemoryStartReplacement.FUNCTION);
            return true;
        }
        // Only a constant receiver has a host-side ProfilingDataCounterStore whose field can be
        // read now.
        if (args[0].isConstant()) {
            ProfilingDataCounterStore instance = snippetReflection.asObject(ProfilingDataCounterStore.class, args[0].asJavaConstant());
            assert instance != null;
            CGlobalData<WordPointer> dataSymbol = instance.getPointerToPointerToMemoryStart();
            // Embeds the CGlobalData descriptor object as a graph constant in place of the call's
            // result.
            ConstantNode replacementData = ConstantNode.forConstant(snippetReflection.forObject(dataSymbol), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, replacementData);
            return true;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PointerToMemoryStartReplacement.FUNCTION);
            return true;
        }

        // A non-constant receiver that cannot be deferred falls through to false; the assertion
        // checks that deferral was possible in this context.
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        return false;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
