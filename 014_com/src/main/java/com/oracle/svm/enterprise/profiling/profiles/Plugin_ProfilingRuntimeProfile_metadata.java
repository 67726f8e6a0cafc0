/*
 * Fold plugin for ProfilingRuntimeProfile.metadata(). While a graph is built, it replaces a call
 * on a constant receiver with the constant value that metadata() returns at build time. When the
 * builder asks for deferral, the call is instead handed to the matching replacement function,
 * which does the same fold later.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import com.oracle.svm.enterprise.profiling.metadata.a;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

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

final class Plugin_ProfilingRuntimeProfile_metadata extends GeneratedFoldInvocationPlugin {
    /**
     * Converts between host objects and compiler constants in both directions.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false, which leaves the call as an ordinary invocation.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_ProfilingRuntimeProfile_metadata.FUNCTION);
            return true;
        }
        // Folding is only possible when the receiver is a compile-time constant.
        if (args[0].isConstant()) {
            // receiver is a constant
            ProfilingRuntimeProfile that = (ProfilingRuntimeProfile) snippetReflection.asObject(ProfilingRuntimeProfile.class, args[0].asJavaConstant());
            assert that != null;
            a ret = that.metadata();
            b.push(JavaKind.Object, ConstantNode.forConstant(snippetReflection.forObject(ret), b.getMetaAccess(), b.getGraph()));
            return true;
        } else if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_ProfilingRuntimeProfile_metadata.FUNCTION);
            return true;
        } else {
            // Neither folded nor deferred: the assert expects the builder to support deferral,
            // reports its class and the receiver node, and the call stays.
            assert b.canDeferPlugin(this) : b.getClass().toString() + " " + args[0];
        }
        return false;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    Plugin_ProfilingRuntimeProfile_metadata(GeneratedPluginInjectionProvider injection) {
        // Registered under the name metadata with one Receiver parameter, matching an instance
        // method with no explicit arguments.
        super("metadata", new Type[]{InvocationPlugin.Receiver.class});
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
