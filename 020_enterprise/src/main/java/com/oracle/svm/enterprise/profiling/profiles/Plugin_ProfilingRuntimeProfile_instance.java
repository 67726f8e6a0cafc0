/*
 * Folds calls to the static ProfilingRuntimeProfile.instance() during graph building. If the
 * builder has the plugin disabled it returns false. Otherwise it defers to
 * PluginReplacementNode_ProfilingRuntimeProfile_instance when asked, or calls instance() at once
 * and pushes the result as an object constant. With no arguments there is no constant check, so
 * every enabled call returns true.
 */
package com.oracle.svm.enterprise.profiling.profiles;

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

final class Plugin_ProfilingRuntimeProfile_instance extends GeneratedFoldInvocationPlugin {
    Plugin_ProfilingRuntimeProfile_instance(GeneratedPluginInjectionProvider injection) {
        // An empty parameter type array means a static method with no arguments, so r carries no
        // receiver.
        super("instance", new Type[0]);
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    /**
     * Taken from the injection provider and used to turn the returned profile into a constant.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver unused, ValueNode[] r) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // When the builder asks for deferral, that takes priority over folding at once.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, r, PluginReplacementNode_ProfilingRuntimeProfile_instance.FUNCTION);
            return true;
        }
        com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile result = com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile.instance();
        ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(result), b.getMetaAccess(), b.getGraph());
        b.push(JavaKind.Object, node);
        return true;

    }

    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

}
