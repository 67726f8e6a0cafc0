/*
 * Folds calls to ProfilingData.singleton() while a graph is built. Instead of emitting a call, the
 * plugin looks up the singleton at build time and pushes it as an Object constant node. When the
 * builder asks to defer the plugin, the call is replaced by a node that carries this class's
 * replacement function, so the fold happens later. The SnippetReflectionProvider comes from the
 * injection provider at construction and wraps the host object as a Constant.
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
final class Plugin_ProfilingData_singleton extends GeneratedFoldInvocationPlugin {
    /**
     * Taken once in the constructor and reused by every execute call to turn the singleton object
     * into a compiler Constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // Returning false leaves the call to be handled as an ordinary invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // Deferral still counts as handled, so true is returned without pushing a value now.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_ProfilingData_singleton.FUNCTION);
            return true;
        } else {
            return doExecute(b, args, snippetReflection);
        }
    }

    /**
     * args is unused because the folded method has no parameters; exactly one Object value is
     * pushed, standing in for the call's result.
     */
    static boolean doExecute(GraphBuilderContext b, ValueNode[] args, SnippetReflectionProvider snippetReflection) {
        Constant constant = snippetReflection.forObject(ProfilingData.singleton());
        ConstantNode node = ConstantNode.forConstant(constant, b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;
    }

    Plugin_ProfilingData_singleton(GeneratedPluginInjectionProvider injection) {
        // Matches a method named singleton with an empty parameter type list.
        super("singleton", new Type[0]);
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
// @formatter:on

// Checkstyle: resume
