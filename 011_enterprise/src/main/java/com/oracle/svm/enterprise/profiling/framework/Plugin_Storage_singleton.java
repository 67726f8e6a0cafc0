/*
 * Folds calls to InstrumentationData.Storage.singleton() while a graph is built. The storage
 * object is looked up at build time and pushed as an Object constant node in place of the call. If
 * the builder defers the plugin, the call is instead replaced by a node carrying this class's
 * replacement function. The SnippetReflectionProvider from the injection provider wraps the host
 * object as a Constant.
 */
package com.oracle.svm.enterprise.profiling.framework;

import java.lang.reflect.Type;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

// Checkstyle: stop

// @formatter:off
@SuppressWarnings("unused")
final class Plugin_Storage_singleton extends GeneratedFoldInvocationPlugin {
    /**
     * Obtained once in the constructor and reused by every execute call.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // false leaves the call to be handled as an ordinary invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // A deferred call is still reported as handled, with no value pushed now.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_Storage_singleton.FUNCTION);
            return true;
        } else {
            return doExecute(b, args, snippetReflection);
        }
    }

    /**
     * args is unused since the folded method has no parameters; one Object value is pushed as the
     * call's result.
     */
    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        Constant constant = snippetReflection.forObject(InstrumentationData.Storage.singleton());
        ConstantNode node = ConstantNode.forConstant(constant, b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }

    Plugin_Storage_singleton(GeneratedPluginInjectionProvider injection) {
        // Matches a method named singleton taking no parameters.
        super("singleton", new Type[0]);
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
// @formatter:on

// Checkstyle: resume
