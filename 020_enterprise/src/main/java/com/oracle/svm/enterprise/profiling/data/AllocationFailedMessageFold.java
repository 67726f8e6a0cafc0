/*
 * Folds calls to getAllocationFailedErrorMessage on a ProfilingDataCounterStore into a constant
 * during graph building. With a constant receiver, execute turns it back into the store object,
 * runs the getter at build time and pushes the CGlobalData it returns as an object constant; when
 * the context asks to defer, the call is handed to AllocationFailedMessageReplacement.FUNCTION,
 * which does the same fold later.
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

final class AllocationFailedMessageFold extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    AllocationFailedMessageFold(GeneratedPluginInjectionProvider injection) {
        // With only a receiver in the signature, args[0] is the store the call is made on.
        super("getAllocationFailedErrorMessage", new Type[]{Receiver.class});
        this.snippetReflection = ((SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class));
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, Receiver unbox, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // Deferral is tested before the receiver, so a deferring context gets a replacement node
        // even when the receiver is already constant.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, AllocationFailedMessageReplacement.FUNCTION);
            return true;
        }
        if (args[0].isConstant()) {
            ProfilingDataCounterStore target = this.snippetReflection.asObject(ProfilingDataCounterStore.class, args[0].asJavaConstant());
            assert target != null;
            CGlobalData messageSymbol = target.getAllocationFailedErrorMessage();
            ConstantNode constant = ConstantNode.forConstant(snippetReflection.forObject(messageSymbol), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, constant);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, AllocationFailedMessageReplacement.FUNCTION);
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
