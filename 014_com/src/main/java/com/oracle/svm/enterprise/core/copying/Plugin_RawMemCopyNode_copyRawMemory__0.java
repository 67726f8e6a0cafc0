/*
 * While a graph is built, this invocation plugin replaces a call to copyRawMemory(JavaKind,
 * boolean, Word, Word, Word) with a RawMemCopyNode. execute needs the kind and disjoint arguments
 * to be constants. If either is not yet constant, it defers by handing the same arguments to
 * PluginReplacementNode_RawMemCopyNode_copyRawMemory__0.FUNCTION, which retries later. When
 * deferral is not allowed, it returns false so the call is handled normally.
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

final class Plugin_RawMemCopyNode_copyRawMemory__0 extends GeneratedNodeIntrinsicInvocationPlugin {

    /**
     * Fetched once from the injection provider in the constructor. It turns the constant kind
     * argument back into a JavaKind object.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false, so the builder keeps the ordinary invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (args[0].isConstant()) {
            /* Start substitution of the 'kind' method parameter */
            JavaKind kind = snippetReflection.asObject(JavaKind.class, args[0].asJavaConstant());
            /* End substitution of the 'kind' method parameter */
            assert kind != null;

            /* Start substitution of the 'disjoint' method parameter */
            if (!args[1].isConstant()) {
                // Cannot replace here, needs further inputs to be processed.
                if (b.shouldDeferPlugin(this)) {
                    // Returns true because a placeholder now stands for the call. The replacement
                    // function repeats the same constant checks when it runs.
                    b.replacePlugin(this, targetMethod, args, PluginReplacementNode_RawMemCopyNode_copyRawMemory__0.FUNCTION);
                    return true;
                } else {
                    assert b.canDeferPlugin(this) : b.getClass() + " " + args[1];
                    return false;
                }
            }
            // Any nonzero int constant means disjoint: 1 gives true and 0 gives false.
            boolean disjoint = args[1].asJavaConstant().asInt() != 0;
            /* End substitution of the 'disjoint' method parameter */

            ValueNode src = args[2];

            ValueNode dest = args[3];

            ValueNode size = args[4];

            RawMemCopyNode node = new RawMemCopyNode(kind, disjoint, src, dest, size);

            b.add(node);

            return true;
        } else {
            if (b.shouldDeferPlugin(this)) {
                b.replacePlugin(this, targetMethod, args, PluginReplacementNode_RawMemCopyNode_copyRawMemory__0.FUNCTION);
                return true;
            } else {
                assert b.canDeferPlugin(this) : b.getClass() + " " + args[0];
                return false;
            }
        }
    }

    Plugin_RawMemCopyNode_copyRawMemory__0(GeneratedPluginInjectionProvider injection) {
        // The name and parameter types pick the five-argument copyRawMemory overload, the one
        // without a condition.
        super("copyRawMemory", new Type[]{JavaKind.class, boolean.class, Word.class, Word.class, Word.class});
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
