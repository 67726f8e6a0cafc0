/*
 * Folds getImageHeapOffsetInAddressSpace(), an instance method of GcRuntime, into an int constant
 * when its receiver is a known constant. The receiver in args[0] is turned back into the host
 * GcRuntime through SnippetReflectionProvider, and its offset is pushed as an int. When the
 * receiver is not constant, the call goes to ImageHeapOffsetFunction if deferral is wanted, or
 * stays an ordinary call when execute returns false.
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

final class ImageHeapOffsetPlugin extends GeneratedFoldInvocationPlugin {
    /**
     * Used to unwrap the receiver constant into a host GcRuntime.
     */
    private final SnippetReflectionProvider snippetReflection;

    ImageHeapOffsetPlugin(GeneratedPluginInjectionProvider injection) {
        // Receiver.class means args[0] holds the receiver of the instance call.
        super("getImageHeapOffsetInAddressSpace", new Type[] {Receiver.class});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) return false;

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ImageHeapOffsetFunction.FUNCTION);
            return true;
        }
        // Only a constant receiver yields a host object whose offset can be read during building.
        if (args[0].isConstant()) {
            final GcRuntime gcRuntime = (GcRuntime) snippetReflection.asObject(GcRuntime.class, args[0].asJavaConstant());
            assert gcRuntime != null;
            // The offset is read from this particular GcRuntime; a returned value of 0, for
            // example, becomes an int constant node 0 in place of the call.
            final ConstantNode offCon = ConstantNode.forConstant(JavaConstant.forInt(gcRuntime.getImageHeapOffsetInAddressSpace()), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Int, offCon);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, ImageHeapOffsetFunction.FUNCTION);
            return true;
        } else {
            // Returning false keeps the invoke; the assertion expects a builder that could defer,
            // and reports its class and the receiver node.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
            return false;
        }
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
