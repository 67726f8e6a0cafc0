/*
 * Node-intrinsic plugin for the six-argument copyRawMemory form, which carries an element kind, a
 * direction flag, source, destination, size and an enum, and becomes a RawMemCopyNode. The kind,
 * the direction and the enum must be compile-time constants, while the other three may be any
 * nodes. If one of those three is not constant and the builder asks for deferral, the call is
 * recorded with RawMemCopyEnumReplacement.FUNCTION, which repeats the same decoding later.
 * Otherwise the plugin declines.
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

final class RawMemCopyEnumIntrinsicPlugin extends GeneratedNodeIntrinsicInvocationPlugin {
    /**
     * Converts JavaConstant arguments into host JavaKind and Enum objects; it is injected through
     * the constructor.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] argsIncludingReceiver) {
        // A disabled plugin declines at once, leaving the call untouched.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (!argsIncludingReceiver[0].isConstant()) {
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, argsIncludingReceiver, RawMemCopyEnumReplacement.FUNCTION);
                return true;
            }
            // When deferral is not requested, the assertion requires that this builder could defer
            // at all, and its message names the builder class and the offending argument; the
            // plugin then declines.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + argsIncludingReceiver[0];
            return false;
        }
        JavaKind kind = (JavaKind) snippetReflection.asObject(JavaKind.class, argsIncludingReceiver[0].asJavaConstant());
        assert kind != null;

        if (!argsIncludingReceiver[1].isConstant()) {
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, argsIncludingReceiver, RawMemCopyEnumReplacement.FUNCTION);
                return true;
            }

            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + argsIncludingReceiver[1];
            return false;
        }
        // Any nonzero int means forward; arguments 2 to 4 are used as given.
        boolean forward = argsIncludingReceiver[1].asJavaConstant().asInt() != 0;
        ValueNode from = argsIncludingReceiver[2];
        ValueNode to = argsIncludingReceiver[3];
        ValueNode size = argsIncludingReceiver[4];
        if (!argsIncludingReceiver[5].isConstant()) {
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, argsIncludingReceiver, RawMemCopyEnumReplacement.FUNCTION);
                return true;
            }

            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + argsIncludingReceiver[5];
            return false;
        }
        // Argument 5 is decoded as an Enum and passed to the six-argument RawMemCopyNode
        // constructor.
        Enum<?> enumValue = (Enum<?>) snippetReflection.asObject(Enum.class, argsIncludingReceiver[5].asJavaConstant());
        assert enumValue != null;
        b.add(new RawMemCopyNode(kind, forward, from, to, size, enumValue));

        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Node.NodeIntrinsic.class;
    }

    /**
     * Registers under copyRawMemory with six parameter types, in the order the argument indices in
     * execute assume.
     */
    RawMemCopyEnumIntrinsicPlugin(GeneratedPluginInjectionProvider generatedPluginInjectionProvider) {
        super("copyRawMemory", JavaKind.class, boolean.class, Word.class, Word.class, Word.class, Enum.class);
        this.snippetReflection = (SnippetReflectionProvider) generatedPluginInjectionProvider.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
