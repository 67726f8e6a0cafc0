package com.oracle.svm.enterprise.core.heap;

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
 * Folds calls to {@code EnterpriseReferenceAccess.getMaxAddressSpaceSize()} into the constant it
 * returns for the constant receiver; a deferred call is folded later by {@link
 * PluginReplacementNode_EnterpriseReferenceAccess_getMaxAddressSpaceSize}.
 */
final class Plugin_EnterpriseReferenceAccess_getMaxAddressSpaceSize extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    Plugin_EnterpriseReferenceAccess_getMaxAddressSpaceSize(GeneratedPluginInjectionProvider injection) {
        super("getMaxAddressSpaceSize", new Type[0]);
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_EnterpriseReferenceAccess_getMaxAddressSpaceSize.FUNCTION);
            return true;
        }
        return doExecute(b, args, snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // The receiver is the first argument, a constant when the call folds.
        EnterpriseReferenceAccess receiver = snippetReflection.asObject(EnterpriseReferenceAccess.class, args[0].asJavaConstant());
        UnsignedWord result = receiver.getMaxAddressSpaceSize();
        // A word is pushed as its raw value, in the kind of a machine word.
        b.push(JavaKind.Long, ConstantNode.forIntegerKind(JavaKind.Long, result.rawValue(), b.getGraph()));
        return true;
    }
}
