/*
 * Replaces a call to the query of whether string inlining could be used with a boolean constant
 * while a graph is parsed. execute checks that the plugin is enabled, then either defers the call
 * to the replacement node's function or folds it at once through doExecute. doExecute evaluates
 * the query in the building process.
 */
package com.oracle.svm.enterprise.core.hybrid;

import java.lang.reflect.Type;

import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedFoldInvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Folds calls to {@code StringInliningSupport.couldUseStringInlining()} into the constant it
 * returns; a deferred call is folded later by {@link
 * PluginReplacementNode_StringInliningSupport_couldUseStringInlining}.
 */
final class Plugin_StringInliningSupport_couldUseStringInlining extends GeneratedFoldInvocationPlugin {
    /**
     * Needs no injected reflection provider, because a boolean is pushed as a primitive constant
     * rather than an object.
     */
    Plugin_StringInliningSupport_couldUseStringInlining() {
        super("couldUseStringInlining", new Type[0]);
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        if (!b.isPluginEnabled(this)) {
            // Returning false leaves the call in the graph as an ordinary invoke.
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            // A deferred call is still reported as handled, so the parser does not also emit an
            // invoke for it.
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_StringInliningSupport_couldUseStringInlining.FUNCTION);
            return true;
        }
        return doExecute(b, args);
    }

    static boolean doExecute(GraphBuilderContext b, ValueNode[] args) {
        // The answer is fixed at folding time, so later tests of it in this graph see a constant.
        boolean result = StringInliningSupport.couldUseStringInlining();
        b.push(JavaKind.Boolean, ConstantNode.forBoolean(result, b.getGraph()));
        return true;
    }
}
