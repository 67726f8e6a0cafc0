/*
 * Graph-builder invocation plugin that replaces a call to getPreferredAddressSpaceAlignment with
 * an int constant when the receiver is a compile-time constant GcRuntime. execute first checks
 * whether the plugin is enabled. It then either defers by handing the call to
 * AddressSpaceAlignmentFunction.FUNCTION or folds it directly through doExecute. The
 * SnippetReflectionProvider injected in the constructor turns the constant receiver back into a
 * host object.
 */
package com.oracle.svm.enterprise.gc.g1;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Folds calls to getPreferredAddressSpaceAlignment on a constant receiver into a constant.
 */
final class AddressSpaceAlignmentPlugin extends GeneratedFoldInvocationPlugin {

    /**
     * Converts between compiler constants and host objects; obtained once from the injection
     * provider at construction.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }

        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, AddressSpaceAlignmentFunction.FUNCTION);
            return true;
        }

        return doExecute(b, args, snippetReflection);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        // A non-constant receiver leaves the call in place: returning false tells the builder the
        // plugin did not handle it.
        if (args[0].isConstant()) {
            GcRuntime runtime = snippetReflection.asObject(GcRuntime.class, args[0].asJavaConstant());
            assert runtime != null;
            ConstantNode node = ConstantNode.forConstant(JavaConstant.forInt(runtime.getPreferredAddressSpaceAlignment()),
                            b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Int, node);
            return true;
        } else {
            return false;
        }
    }

    AddressSpaceAlignmentPlugin(GeneratedPluginInjectionProvider injectionProvider) {
        // Registered with a receiver argument, so args[0] in doExecute is the receiver.
        super("getPreferredAddressSpaceAlignment", Receiver.class);
        this.snippetReflection = injectionProvider.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
