/*
 * Folds getPreferredAddressSpaceAlignment(), an instance method of GcRuntime, into an int constant
 * when the receiver in args[0] is a compile-time constant. The receiver is unwrapped to its host
 * GcRuntime through SnippetReflectionProvider, asked for its alignment, and the result is pushed
 * as an int. A receiver that is not constant goes to PreferredAddressSpaceAlignmentFunction when
 * deferral is wanted; otherwise execute returns false and the call remains.
 */
package com.oracle.svm.enterprise.gc.g1;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class PreferredAddressSpaceAlignmentPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Needed only to recover the host GcRuntime from the receiver constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    PreferredAddressSpaceAlignmentPlugin(GeneratedPluginInjectionProvider injection) {
        // Receiver.class makes args[0] the receiver of the instance call.
        super("getPreferredAddressSpaceAlignment", new Type[] {Receiver.class});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) return false;

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PreferredAddressSpaceAlignmentFunction.FUNCTION);
            return true;
        }
        // Folding needs the actual GcRuntime, so a receiver that is computed at run time cannot be
        // folded here.
        if (args[0].isConstant()) {
            final GcRuntime gcRuntime = (GcRuntime) snippetReflection.asObject(GcRuntime.class, args[0].asJavaConstant());
            assert gcRuntime != null;
            // The alignment comes from this receiver, not from a static source; a returned value
            // of 4096, for example, becomes an int constant node 4096.
            final ConstantNode offCon = ConstantNode.forConstant(JavaConstant.forInt(gcRuntime.getPreferredAddressSpaceAlignment()), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Int, offCon);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PreferredAddressSpaceAlignmentFunction.FUNCTION);
            return true;
        } else {
            // The call stays an invoke; the assertion expects a builder that can defer, and names
            // its class and the receiver node.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
            return false;
        }
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
