/*
 * Replaces calls to minAllocationSize with a constant while a compiler graph is being built. The
 * execute method gives up if the plugin is disabled, hands off to a SingletonReplacement.FUNCTION
 * replacement when deferral is requested, and otherwise evaluates the size now and pushes it as a
 * constant.
 */
package com.oracle.svm.enterprise.core;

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

final class MinAllocationSizeFoldPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the invocation to normal handling.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // Returning true after the replacement marks the invocation as handled.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, SingletonReplacement.FUNCTION);
            return true;
        }
        UnsignedWord minAllocation = EnterpriseAddressRangeCommittedMemoryProvider.minAllocationSize();
        // The UnsignedWord result is wrapped through the injected snippetReflection, so it enters
        // the graph as an object constant.
        ConstantNode n = ConstantNode.forConstant(snippetReflection.forObject(minAllocation), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, n);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    MinAllocationSizeFoldPlugin(GeneratedPluginInjectionProvider injection) {
        // The empty type array means the folded method takes no arguments.
        super("minAllocationSize", new Type[0]);
        snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
