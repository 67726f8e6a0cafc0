package com.oracle.svm.enterprise.profiling.profiles;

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

/**
 * Fold plugin for the static ProfilingRuntimeProfile.instance(). A call is replaced by the object
 * the method returns at build time, pushed as a constant. When the builder asks for deferral, the
 * call is handed to the matching replacement function instead.
 */
final class Plugin_ProfilingRuntimeProfile_instance extends GeneratedFoldInvocationPlugin {
    /**
     * Converts the host object into a compiler constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode[] args) {
        // A disabled plugin returns false, which keeps the call.
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, args, PluginReplacementNode_ProfilingRuntimeProfile_instance.FUNCTION);
            return true;
        }
        // call is to a static method
        ProfilingRuntimeProfile ret = ProfilingRuntimeProfile.instance();
        // There is no receiver to check, so the fold cannot fail and true is returned.
        b.push(JavaKind.Object, ConstantNode.forConstant(snippetReflection.forObject(ret), b.getMetaAccess(), b.getGraph()));
        return true;
    }

    @Override
    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

    Plugin_ProfilingRuntimeProfile_instance(GeneratedPluginInjectionProvider injection) {
        // Empty parameter types, because the target is static and takes no arguments.
        super("instance", new Type[]{});
        this.snippetReflection = injection.getInjectedArgument(SnippetReflectionProvider.class);
    }
}
