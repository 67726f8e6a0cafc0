package com.oracle.svm.enterprise.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.api.replacements.Fold;
import org.graalvm.compiler.api.replacements.SnippetReflectionProvider;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;
import org.graalvm.word.UnsignedWord;

final class MinAllocationSizeFoldPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call to be handled as an ordinary invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // When deferred, the call is replaced instead of folded, and true still reports it as
        // handled.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, SingletonReplacement.FUNCTION);
            return true;
        }
        // Evaluated at graph-building time; the returned word is embedded as an object constant,
        // so later changes to it are not seen by compiled code.
        UnsignedWord minAllocation = EnterpriseAddressRangeCommittedMemoryProvider.minAllocationSize();
        ConstantNode n = ConstantNode.forConstant(snippetReflection.forObject(minAllocation), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, n);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    MinAllocationSizeFoldPlugin(GeneratedPluginInjectionProvider injection) {
        // Matches the parameterless method minAllocationSize.
        super("minAllocationSize", new Type[0]);
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
