/*
 * Invocation plugin that folds getAddressSpaceSize calls on a reference access object into graph
 * constants. When the receiver is a build-time constant, it is turned back into a
 * LimitedReferenceAccess, the method runs immediately, and the resulting word is pushed as an
 * object constant. When the builder asks to defer, the call becomes a replacement node.
 * AddressSpaceSizeReplacement then repeats the folding later, once the receiver may have become
 * constant.
 */
package com.oracle.svm.enterprise.core.heap;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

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
import org.graalvm.word.UnsignedWord;

final class AddressSpaceSizeFoldPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    AddressSpaceSizeFoldPlugin(GeneratedPluginInjectionProvider injection) {
        // Matches the zero-argument instance method getAddressSpaceSize; the Receiver type stands
        // for the implicit this.
        super("getAddressSpaceSize", new Type[]{InvocationPlugin.Receiver.class});
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call in the graph as an ordinary invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, AddressSpaceSizeReplacement.FUNCTION);
            return true;
        }
        // A constant receiver is the only case that can be folded here, because the method must
        // run on the hosted object.
        if (args[0].isConstant()) {
            LimitedReferenceAccess heap = (LimitedReferenceAccess) snippetReflection.asObject(LimitedReferenceAccess.class, args[0].asJavaConstant());
            assert heap != null;
            UnsignedWord value = heap.getAddressSpaceSize();
            ConstantNode newNode = ConstantNode.forConstant(snippetReflection.forObject(value), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, newNode);
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, AddressSpaceSizeReplacement.FUNCTION);
            return true;
        }
        // A non-constant receiver is expected only in builders able to defer; returning false
        // keeps the plain call.
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];

        return false;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
