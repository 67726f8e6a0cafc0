/*
 * Node-intrinsic plugin for the five-argument copyRawMemory form (element kind, direction flag,
 * source, destination and size), emitted as a RawMemCopyNode without an enum. Only the kind and
 * the direction must be constants. If either is not and the builder wants deferral, the call is
 * recorded with RawMemCopyReplacement.FUNCTION for later decoding; otherwise the plugin declines.
 */
package com.oracle.svm.enterprise.core.copying;

import java.lang.annotation.Annotation;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.graal.compiler.word.Word;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class RawMemCopyIntrinsicPlugin extends GeneratedNodeIntrinsicInvocationPlugin {

    /**
     * Turns the constant in argument 0 into the host JavaKind object; it is injected through the
     * constructor.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] argsIncludingReceiver) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (!argsIncludingReceiver[0].isConstant()) {
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, argsIncludingReceiver, RawMemCopyReplacement.FUNCTION);
                return true;
            }
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + argsIncludingReceiver[0];
            return false;
        }
        JavaKind kind = (JavaKind) snippetReflection.asObject(JavaKind.class, argsIncludingReceiver[0].asJavaConstant());
        assert kind != null;
        if (!argsIncludingReceiver[1].isConstant()) {
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, argsIncludingReceiver, RawMemCopyReplacement.FUNCTION);
                return true;
            }
            // When deferral is not requested, the assertion requires the builder to support it,
            // and the plugin then declines so the call stays as it is.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + argsIncludingReceiver[1];
            return false;
        }
        // Nonzero means forward. Arguments 2 to 4 are used as given, so a size that is not
        // constant is accepted.
        boolean forward = argsIncludingReceiver[1].asJavaConstant().asInt() != 0;
        ValueNode from = argsIncludingReceiver[2];
        ValueNode to = argsIncludingReceiver[3];
        ValueNode size = argsIncludingReceiver[4];
        b.add(new RawMemCopyNode(kind, forward, from, to, size));
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    RawMemCopyIntrinsicPlugin(GeneratedPluginInjectionProvider generatedPluginInjectionProvider) {
        // The parameter types fix the argument positions that execute reads.
        super("copyRawMemory", JavaKind.class, boolean.class, Word.class, Word.class, Word.class);
        this.snippetReflection = (SnippetReflectionProvider) generatedPluginInjectionProvider.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
