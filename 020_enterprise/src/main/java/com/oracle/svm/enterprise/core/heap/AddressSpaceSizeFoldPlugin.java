/*
 * Folds calls to getAddressSpaceSize during graph building. When the receiver is a compile-time
 * constant, the plugin turns it back into the host AddressSpaceReferenceAccess, runs the method,
 * and pushes the resulting UnsignedWord as an object constant in place of the call. When the
 * builder asks for deferral, it records AddressSpaceSizeReplacement.FUNCTION, which repeats the
 * same folding later. The injected snippet reflection provider converts between compiler constants
 * and host objects in both directions.
 */
package com.oracle.svm.enterprise.core.heap;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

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

import org.graalvm.word.UnsignedWord;

final class AddressSpaceSizeFoldPlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    AddressSpaceSizeFoldPlugin(GeneratedPluginInjectionProvider injection) {
        // Matches by method name with a receiver-only signature, so args[0] is always the
        // receiver.
        super("getAddressSpaceSize", new Type[]{InvocationPlugin.Receiver.class});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver r, ValueNode[] args) {
        // Order matters here. A disabled plugin declines first, and deferral is checked before the
        // receiver is inspected, so a deferring builder always goes through the replacement
        // function, even for a constant receiver.
        if (!b.isPluginEnabled(this)) {
            return false;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, AddressSpaceSizeReplacement.FUNCTION);
            return true;
        } else if (args[0].isConstant()) {
            // Only a constant receiver can be turned back into a host object, which lets the real
            // method run at build time.
            AddressSpaceReferenceAccess object = (AddressSpaceReferenceAccess) this.snippetReflection.asObject(AddressSpaceReferenceAccess.class, args[0].asJavaConstant());
            assert object != null;
            UnsignedWord result = object.getAddressSpaceSize();
            // The word result is wrapped as an object constant, which is why it is pushed with
            // JavaKind.Object.
            ConstantNode resultValue = ConstantNode.forConstant(this.snippetReflection.forObject(result), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, resultValue);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, method, args, AddressSpaceSizeReplacement.FUNCTION);
            return true;
        } else {
            // A non-constant receiver stays an ordinary call. The assert requires that this
            // builder could have deferred the plugin in that case.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];

            return false;
        }
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
