/*
 * Folds calls to the no-argument alloc() method, during graph building, into the object that call
 * returns, so compiled code sees that object as a constant instead of a call. The graph builder
 * calls execute for each matching invocation. The plugin then declines, hands the call to a later
 * replacement, or evaluates it at once. The injected snippet reflection provider wraps the
 * resulting host object as a JavaConstant that can be placed in the graph.
 */
package com.oracle.svm.enterprise.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class AllocPlugin extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // Returning false leaves the invocation to the normal graph builder, which compiles it as
        // an ordinary call.
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, AllocReplacement.FUNCTION);
            return true;
        }

        var val = TlabAllocationSnippets.alloc();
        JavaConstant snippetParameterValue = snippetReflection.forObject(val);
        ConstantNode m = ConstantNode.forConstant(snippetParameterValue, b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, m);
        return true;
    }

    AllocPlugin(GeneratedPluginInjectionProvider injection) {
        super("alloc", new Type[]{});
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

}
