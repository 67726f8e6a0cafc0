/*
 * Turns each call to the static InstrumentationData.OffHeapStorage.singleton() into an object
 * constant while the graph is built. Since the method takes no arguments, no operand has to be a
 * constant: once the plugin is enabled and not deferred, the host instance is fetched and embedded
 * directly.
 */
package com.oracle.svm.enterprise.profiling.framework;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

// Checkstyle: stop
//@formatter:off
final class Plugin_OffHeapStorage_singleton extends GeneratedFoldInvocationPlugin {

    private final SnippetReflectionProvider snippetReflection;

    Plugin_OffHeapStorage_singleton(GeneratedPluginInjectionProvider injection) {
        // The empty Type array marks a static method with no parameters, so args is empty and the
        // receiver parameter goes unused.
        super("singleton", new Type[]{});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @SuppressWarnings("try")
    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        // If the builder asks for deferral, the FUNCTION replacement node takes over and nothing
        // is folded here.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_OffHeapStorage_singleton.FUNCTION);
            return true;
        }

        // Runs singleton() on the host at build time; if it would later return a different
        // instance, this call site keeps the one folded here.
        InstrumentationData.OffHeapStorage result = InstrumentationData.OffHeapStorage.singleton();
        ConstantNode constantNode = ConstantNode.forConstant(snippetReflection.forObject(result), b.getMetaAccess(), b.getGraph());
        // The pushed constant becomes the call's Object-kind result, and returning true tells the
        // builder that no invoke is needed.
        b.push(JavaKind.Object, constantNode);
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }
}
//@formatter:on
 // Checkstyle: resume
