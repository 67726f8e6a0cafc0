/*
 * Invocation plugin tied to the Fold annotation for the instance method
 * OffHeapStorage.getAllocationFailedErrorMessage(). It folds a call into an object constant
 * holding the returned CGlobalData, but only when the receiver is a constant. execute first checks
 * that the plugin is enabled. It then either defers to
 * PluginReplacementNode_OffHeapStorage_getAllocationFailedErrorMessage.FUNCTION, folds at once, or
 * returns false when the receiver is not constant. The SnippetReflectionProvider is resolved once,
 * in the constructor, and converts constants to host objects and back.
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

final class Plugin_OffHeapStorage_getAllocationFailedErrorMessage extends GeneratedFoldInvocationPlugin {

    /**
     * This is cached at construction, so each execute uses the same provider for asObject and
     * forObject.
     */
    private final SnippetReflectionProvider snippetReflection;

    Plugin_OffHeapStorage_getAllocationFailedErrorMessage(GeneratedPluginInjectionProvider injection) {
        // InvocationPlugin.Receiver in the type list marks the target as an instance method with
        // no other parameters, so args[0] is the receiver.
        super("getAllocationFailedErrorMessage", new Type[] {InvocationPlugin.Receiver.class});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // When the plugin is disabled, the call is left for normal handling.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // When deferral is requested, the replacement function performs this same fold later,
        // including its constant-receiver test.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_OffHeapStorage_getAllocationFailedErrorMessage.FUNCTION);
            return true;
        }
        {
            // A receiver that is not constant has no host object to call the getter on.
            if (!(args[0].isConstant())) {
                // If the builder allows it, the call is handed to the replacement function instead
                // of being left unresolved.
                if (b.shouldDeferPlugin(this)) {
                    b.replacePlugin(this, targetMethod, args, PluginReplacementNode_OffHeapStorage_getAllocationFailedErrorMessage.FUNCTION);
                    return true;
                }
                // Otherwise, with assertions enabled, this checks that the builder could defer
                // this plugin, and the message names the builder class and the receiver node; then
                // false keeps the original invocation.
                assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
                return false;
            }
            {
                Object receiverValue = null;
                // The receiver constant is unwrapped into the real OffHeapStorage object on the
                // host.
                receiverValue = snippetReflection.asObject(InstrumentationData.OffHeapStorage.class, args[0].asJavaConstant());
                assert receiverValue != null;
                // The getter runs now on the host, and its CGlobalData result is pushed as an
                // object constant that replaces the call.
                final CGlobalData folded = ((InstrumentationData.OffHeapStorage) receiverValue).getAllocationFailedErrorMessage();
                    Constant res = snippetReflection.forObject(folded);
                    ConstantNode cn = ConstantNode.forConstant(res, b.getMetaAccess(), b.getGraph());
                    b.push(JavaKind.Object, cn);
                    return true;
            }
        }
    }
}
