/*
 * Invocation plugin for the six-argument copyRawMemory overload, which adds an Enum condition
 * after kind, disjoint, source, destination and size. execute needs kind, disjoint and condition
 * to be constants and checks them in that order. The first non-constant one either defers the
 * whole call to PluginReplacementNode_RawMemCopyNode_copyRawMemory__1.FUNCTION, which checks them
 * all again later, or returns false when deferral is not allowed. Once all three are known, it
 * adds a RawMemCopyNode that carries the condition.
 */
package com.oracle.svm.enterprise.core.copying;

import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedNodeIntrinsicInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.word.impl.Word;

final class Plugin_RawMemCopyNode_copyRawMemory__1 extends GeneratedNodeIntrinsicInvocationPlugin {

    /**
     * Obtained in the constructor and used to decode both object-typed constants, the kind and the
     * condition.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        // Kind is checked first, so a non-constant kind goes straight to the outer else branch
        // without the other arguments being examined.
        if (args[0].isConstant()) {
            /* Start substitution of the 'kind' method parameter */
            JavaKind kind = snippetReflection.asObject(JavaKind.class, args[0].asJavaConstant());
            /* End substitution of the 'kind' method parameter */
            assert kind != null;

            /* Start substitution of the 'disjoint' method parameter */
            if (!args[1].isConstant()) {
                // Cannot replace here, needs further inputs to be processed.
                if (b.shouldDeferPlugin(this)) {
                    b.replacePlugin(this, targetMethod, args, PluginReplacementNode_RawMemCopyNode_copyRawMemory__1.FUNCTION);
                    return true;
                } else {
                    assert b.canDeferPlugin(this) : b.getClass() + " " + args[1];
                    return false;
                }
            }
            boolean disjoint = args[1].asJavaConstant().asInt() != 0;
            /* End substitution of the 'disjoint' method parameter */

            ValueNode src = args[2];

            ValueNode dest = args[3];

            ValueNode size = args[4];

            /* Start substitution of the 'condition' method parameter */
            if (!args[5].isConstant()) {
                // Cannot replace here, needs further inputs to be processed.
                if (b.shouldDeferPlugin(this)) {
                    // A non-constant condition still defers the whole call even though kind and
                    // disjoint were already decoded. The replacement function decodes all of them
                    // again.
                    b.replacePlugin(this, targetMethod, args, PluginReplacementNode_RawMemCopyNode_copyRawMemory__1.FUNCTION);
                    return true;
                } else {
                    assert b.canDeferPlugin(this) : b.getClass() + " " + args[5];
                    return false;
                }
            }
            // The condition is decoded as a plain Enum, so any enum constant is accepted here. A
            // null result fails the assertion that follows.
            Enum condition = snippetReflection.asObject(Enum.class, args[5].asJavaConstant());
            /* End substitution of the 'condition' method parameter */
            assert condition != null;

            RawMemCopyNode node = new RawMemCopyNode(kind, disjoint, src, dest, size, condition);

            b.add(node);

            return true;
        } else {
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, args, PluginReplacementNode_RawMemCopyNode_copyRawMemory__1.FUNCTION);
                return true;
            } else {
                assert b.canDeferPlugin(this) : b.getClass() + " " + args[0];
                return false;
            }
        }
    }

    Plugin_RawMemCopyNode_copyRawMemory__1(GeneratedPluginInjectionProvider injection) {
        // The trailing Enum.class separates this plugin from the five-argument copyRawMemory
        // plugin.
        super("copyRawMemory", new Type[]{JavaKind.class, boolean.class, Word.class, Word.class, Word.class, Enum.class});
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
