/*
 * Folds the static, parameterless get() into the GcRuntime instance that GcRuntime.get() returns
 * during graph building, and embeds that object as a constant so the lookup costs nothing at run
 * time. The injected SnippetReflectionProvider wraps the host object. Under deferral,
 * GcRuntimeInstanceFunction receives the call instead. A GcRuntime constant produced here is the
 * kind of constant receiver that GetGCPlugin and similar plugins are able to fold.
 */
package com.oracle.svm.enterprise.gc.g1;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

final class GetRegistryPlugin extends GeneratedFoldInvocationPlugin {
    private final SnippetReflectionProvider snippetReflection;

    GetRegistryPlugin(GeneratedPluginInjectionProvider injection) {
        // An empty type array means the matched method takes neither arguments nor a receiver, so
        // args is empty in execute.
        super("get", new Type[0]);
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) return false;
        // Deferral returns true because replacePlugin takes over the call; returning false would
        // instead leave a real call to get().
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, GcRuntimeInstanceFunction.FUNCTION);
            return true;
        }
        // The instance is taken once per call site during building, so every folded site refers to
        // the object get() returned at that moment.
        final GcRuntime instance = GcRuntime.get();
        final ConstantNode instanceNode = ConstantNode.forConstant(snippetReflection.forObject(instance), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, instanceNode);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
