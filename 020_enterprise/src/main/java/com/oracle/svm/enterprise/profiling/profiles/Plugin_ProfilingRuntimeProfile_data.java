/*
 * Folds calls to ProfilingRuntimeProfile.data() during graph building. execute returns false if
 * the builder has the plugin disabled. If the builder asks to defer, it records
 * PluginReplacementNode_ProfilingRuntimeProfile_data.FUNCTION for later. Otherwise a constant
 * receiver is evaluated at once and its store pushed as a constant, and a receiver that is not
 * constant either defers or returns false.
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

final class Plugin_ProfilingRuntimeProfile_data extends GeneratedFoldInvocationPlugin {
    Plugin_ProfilingRuntimeProfile_data(GeneratedPluginInjectionProvider injection) {
        // The Receiver parameter type marks data as an instance method with no further arguments.
        super("data", new Type[]{InvocationPlugin.Receiver.class});
        this.snippetReflection = (SnippetReflectionProvider) injection.getInjectedArgument(SnippetReflectionProvider.class);
    }

    /**
     * Read once from the injection provider and used to convert between constants and objects.
     */
    private final SnippetReflectionProvider snippetReflection;

    @Override
    public boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver unused, ValueNode[] r) {
        if (!b.isPluginEnabled(this)) {
            return false;
        }
        // Deferral is checked before the receiver, so the deferred function does the constant
        // check itself.
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, r, PluginReplacementNode_ProfilingRuntimeProfile_data.FUNCTION);
            return true;
        }
        if (r[0].isConstant()) {
            com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile arg0cst = (com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile) snippetReflection.asObject(com.oracle.svm.enterprise.profiling.profiles.ProfilingRuntimeProfile.class,
                            r[0].asJavaConstant());
            assert arg0cst != null;
            com.oracle.svm.enterprise.profiling.data.ProfilingDataCounterStore result = arg0cst.data();
            ConstantNode node = ConstantNode.forConstant(snippetReflection.forObject(result), b.getMetaAccess(), b.getGraph());
            b.push(JavaKind.Object, node);
            return true;
        }
        if (b.shouldDeferPlugin(this)) {
            b.replacePlugin(this, targetMethod, r, PluginReplacementNode_ProfilingRuntimeProfile_data.FUNCTION);
            return true;
        }
        // A non-constant receiver in a builder that cannot defer fails this assertion when
        // assertions are enabled; with assertions off, false means nothing was folded.
        assert b.canDeferPlugin(this) : b.getClass().toString() + " " + r[0];
        return false;

    }

    public Class<? extends Annotation> getSource() {
        return Fold.class;
    }

}
