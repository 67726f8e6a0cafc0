/*
 * Replaces a call to the reserved auxiliary image size accessor with a long constant while a graph
 * is parsed. execute checks that the plugin is enabled. It then either records the call with the
 * replacement node's function or folds it at once through doExecute. doExecute reads the value in
 * the building process and pushes its raw 64 bits. An unsigned size at or above 2^63 therefore
 * appears as a negative long constant with the same bits.
 */
package com.oracle.svm.enterprise.core;

import java.lang.reflect.Type;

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

/**
 * Folds calls to {@code SubstrateEnterpriseOptions.getReservedAuxiliaryImageBytes()} into the
 * constant it returns; a deferred call is folded later by {@link
 * PluginReplacementNode_SubstrateEnterpriseOptions_getReservedAuxiliaryImageBytes}.
 */
final class Plugin_SubstrateEnterpriseOptions_getReservedAuxiliaryImageBytes extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    Plugin_SubstrateEnterpriseOptions_getReservedAuxiliaryImageBytes(GeneratedPluginInjectionProvider injection) {
        // The empty parameter type array matches only the no-argument form of the accessor.
        super("getReservedAuxiliaryImageBytes", new Type[0]);
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            // Returning false leaves the call in the graph as an ordinary invoke.
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            // A deferred call is still reported as handled, so the parser does not also emit an
            // invoke for it.
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_SubstrateEnterpriseOptions_getReservedAuxiliaryImageBytes.FUNCTION);
            return true;
        }
        return doExecute(b, args, snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // The size is read once, here, and the compiled code keeps that value even if the option
        // changes later.
        UnsignedWord result = SubstrateEnterpriseOptions.getReservedAuxiliaryImageBytes();
        // A word is pushed as its raw value, in the kind of a machine word.
        b.push(JavaKind.Long, ConstantNode.forIntegerKind(JavaKind.Long, result.rawValue(), b.getGraph()));
        return true;
    }
}
