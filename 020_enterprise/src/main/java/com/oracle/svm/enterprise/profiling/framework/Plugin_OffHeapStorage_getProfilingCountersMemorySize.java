/*
 * Invocation plugin tied to the Fold annotation that replaces calls to
 * OffHeapStorage.getProfilingCountersMemorySize() with the CGlobalData it returns, as an object
 * constant. execute returns false if the plugin is disabled. It defers to
 * PluginReplacementNode_OffHeapStorage_getProfilingCountersMemorySize.FUNCTION when the builder
 * asks. Otherwise it folds only when the receiver node is constant. Conversions between constants
 * and host objects go through the SnippetReflectionProvider captured at construction.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.svm.core.c.CGlobalData;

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
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

// @formatter:off

final class Plugin_OffHeapStorage_getProfilingCountersMemorySize extends GeneratedFoldInvocationPlugin {

    /**
     * This is resolved once from the injection provider and shared by every execute call on this
     * plugin instance.
     */
    private final SnippetReflectionProvider snippetReflection;

    Plugin_OffHeapStorage_getProfilingCountersMemorySize(GeneratedPluginInjectionProvider injection) {
        // The single Receiver entry means the target is an instance method with no parameters, so
        // args[0] is the receiver node.
        super("getProfilingCountersMemorySize", new Type[] {InvocationPlugin.Receiver.class});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        // Marks this plugin as the handler for methods carrying the Fold annotation.
        return Fold.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // If the plugin is not enabled here, the builder treats the call normally.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // On deferral, FUNCTION later repeats the constant-receiver test and the fold, so the
        // result is the same whenever it runs.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_OffHeapStorage_getProfilingCountersMemorySize.FUNCTION);
            return true;
        }
        {
            // For example, a receiver loaded from a field at run time is not a constant, so
            // nothing can be evaluated now.
            if (!(args[0].isConstant())) {
                // If deferral is possible, the decision moves to the replacement function and the
                // call counts as handled.
                if (b.shouldDeferPlugin(this)) {
                    b.replacePlugin(this, targetMethod, args, PluginReplacementNode_OffHeapStorage_getProfilingCountersMemorySize.FUNCTION);
                    return true;
                }
                // This assertion is active only under assertions; it requires that the builder
                // could defer the plugin, and then false keeps the invocation.
                assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
                return false;
            }
            {
                Object receiverValue = null;
                // The receiver constant is turned back into its host OffHeapStorage so the getter
                // can be invoked directly.
                receiverValue = snippetReflection.asObject(InstrumentationData.OffHeapStorage.class, args[0].asJavaConstant());
                assert receiverValue != null;
                // The getter runs on the host, and its CGlobalData result replaces the call as a
                // pushed object constant.
                final CGlobalData folded = ((InstrumentationData.OffHeapStorage) receiverValue).getProfilingCountersMemorySize();
                    Constant res = snippetReflection.forObject(folded);
                    ConstantNode cn = ConstantNode.forConstant(res, b.getMetaAccess(), b.getGraph());
                    b.push(JavaKind.Object, cn);
                    return true;
            }
        }
    }
}
