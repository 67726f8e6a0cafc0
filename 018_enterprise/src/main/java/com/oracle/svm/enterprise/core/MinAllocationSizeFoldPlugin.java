/*
 * Folds calls to the minimum allocation size method into a build-time constant while graphs are
 * built. It either pushes the value at once or, when the builder defers plugins, hands the call to
 * MinAllocationSizeReplacement, which computes the same constant later.
 */
package com.oracle.svm.enterprise.core;

import java.lang.annotation.Annotation;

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
    /**
     * Wraps the UnsignedWord result as an object constant the graph can hold.
     */
    private final SnippetReflectionProvider snippetReflection;

    MinAllocationSizeFoldPlugin(GeneratedPluginInjectionProvider injection) {
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call as an ordinary invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        // In deferred mode the call is recorded with the replacement function, which must yield
        // the same value as the direct path below.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, MinAllocationSizeReplacement.instance);
            return true;
        }

        UnsignedWord minAllocationSize = EnterpriseAddressRangeCommittedMemoryProvider.minAllocationSize();
        ConstantNode valueNode = ConstantNode.forConstant(snippetReflection.forObject(minAllocationSize), b.getMetaAccess(), b.getGraph());
        // Pushed with Object kind, matching how forObject wrapped the word value.
        b.push(JavaKind.Object, valueNode);
        return true;
    }

    /**
     * Marks this plugin as serving a Fold-annotated method.
     */
    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
